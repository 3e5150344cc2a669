/*
 * Drives MainActivity through its views, as a user would after a launcher start, and checks what
 * shows on screen. Results are read from window attributes, the light view's background,
 * visibility of views, the saved "settings" preferences, toasts and the latest dialog. Before each
 * test, reflection puts MainActivity's static fields back to fresh values. Tests that need an
 * earlier use write preferences before launching. Timers and the rainbow are checked by advancing
 * Robolectric's main looper clock. relaunch destroys the activity, resets the statics and launches
 * again, while the preferences stay, like a restart of the process.
 */
package com.pelriza.babylight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * What the app does, driven through MainActivity's views as the launcher starts it.
 * MainActivity is instrumented so that its timer follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelriza.babylight")
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** MainActivity's static state lives on between tests: back to a new process's. */
    @Before
    public void newProcess() throws Exception {
        // Each pair is a field name and the value to set. Field.set unboxes the Integer or Boolean
        // into the primitive field, so each value's type must match its field. A renamed field
        // makes getDeclaredField throw, which fails every test.
        Object[][] fields = {{"currentColor", Integer.MIN_VALUE}, {"lightBrightness", 100},
                {"lightOn", false}, {"lightStatusBar", false}, {"timerHour", 0}, {"timerMinute", 0},
                {"timerState", -1}, {"timerOn", false}, {"negativeMode", false}, {"firstUse", true},
                {"showClock", true}, {"showTimer", true}, {"hasLearnedStop", false}, {"hasLearnedStart", false}};
        for (Object[] field : fields) {
            // getDeclaredField also finds private fields, but setAccessible is then needed to
            // write them. The null receiver works only because these fields are static.
            Field f = MainActivity.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
    }

    /**
     * This is the preferences file that the assertions read the activity's saved values from. It
     * is also where salmonSettings plants values before launch.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Settings of an earlier use, in a salmon light */
    private static void salmonSettings() {
        // commit writes synchronously, so the values are present when the activity reads them
        // during setup.
        settings().edit().putBoolean("firstUse", false).putInt("color", Colors.SALMON).commit();
    }

    /**
     * setup takes the activity through create, start and resume. The launch intent makes it start
     * as it would from the home screen.
     */
    private void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelriza.babylight");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * This throws ClassCastException if the light's background is anything other than a plain
     * ColorDrawable.
     */
    private int lightColor() {
        return ((ColorDrawable) view(R.id.light_source).getBackground()).getColor();
    }

    /**
     * This is the window's brightness override as a fraction. The tests expect 1.0 for 100% and
     * 0.05 for 5%.
     */
    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String timerText() {
        return ((TextView) view(R.id.timer_text)).getText().toString();
    }

    /**
     * Returns null when no toast has been shown yet in this test. The text is read from
     * R.id.toast_message, so this works only for toasts built with a custom view holding that id.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    private static TimePickerDialog picker() {
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * updateTime alone changes nothing saved; the positive-button click is what makes the dialog
     * report the time to its listener.
     */
    private void pickTime(int hour, int minute) {
        picker().updateTime(hour, minute);
        picker().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void launchReadsSettingsAndShowsTheButtons() {
        // No settings were written, so this is a first use. The light takes one of the five fixed
        // colors, never the white rainbow, at full brightness.
        launch();
        assertTrue(keptOn());
        assertTrue(Arrays.asList(Colors.SALMON, Colors.PINK, Colors.YELLOW, Colors.GREEN, Colors.BLUE)
                .contains(lightColor()));
        for (int id : new int[]{R.id.fab_start_light, R.id.fab_tuning, R.id.fab_color, R.id.fab_light}) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.baby_outline));
        assertEquals(1.0f, brightness(), 0.001f);

        view(R.id.fab_start_light).performClick();
        // recreate swaps in a new activity instance. Without refetching it, the helpers would
        // query the destroyed one. The light is expected to still be on afterwards.
        controller.recreate();
        activity = controller.get();
        assertTrue(shown(R.id.baby_outline));
        assertFalse(shown(R.id.fab_start_light));
    }

    @Test
    public void babyFaceTurnsTheLightOn() {
        launch();
        view(R.id.fab_start_light).performClick();
        assertFalse(shown(R.id.fab_start_light));
        assertFalse(shown(R.id.fab_color));
        assertTrue(shown(R.id.baby_outline));
        assertTrue(shown(R.id.clock));
        assertFalse(shown(R.id.timer_layout));
        // The light-on state hides the navigation bar through the older system UI visibility
        // flags.
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void outlineAndBackTurnTheLightOff() {
        launch();
        view(R.id.fab_start_light).performClick();
        view(R.id.baby_outline).performClick();
        assertTrue(shown(R.id.fab_start_light));
        assertTrue(shown(R.id.fab_light));
        assertFalse(shown(R.id.clock));
        assertFalse(shown(R.id.baby_outline));

        view(R.id.fab_start_light).performClick();
        // With the light on, the first back press only turns the light off. With it off, the
        // second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(shown(R.id.fab_start_light));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colorButtonChangesTheLight() {
        salmonSettings();
        launch();
        view(R.id.fab_color).performClick();
        // After salmon, a tap gives yellow, and the color is saved at once. The yellow light also
        // switches the status bar to its light appearance.
        assertEquals(Colors.YELLOW, lightColor());
        assertEquals(Colors.YELLOW, settings().getInt("color", 0));
        View decor = activity.getWindow().getDecorView();
        assertTrue(new WindowInsetsControllerCompat(activity.getWindow(), decor).isAppearanceLightStatusBars());
        // With no timer set, a long press on the clock button opens the time picker. Its positive
        // button is tinted DARK_YELLOW to match the yellow light.
        view(R.id.fab_tuning).performLongClick();
        assertEquals(Colors.DARK_YELLOW,
                picker().getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void colorsCycleInOrder() {
        salmonSettings();
        launch();
        // The full order is salmon, yellow, green, pink, blue, white (rainbow), then salmon again.
        for (int color : new int[]{Colors.YELLOW, Colors.GREEN, Colors.PINK, Colors.BLUE}) {
            view(R.id.fab_color).performClick();
            assertEquals(color, lightColor());
        }
        view(R.id.fab_color).performClick();
        assertEquals(Colors.WHITE, settings().getInt("color", 0));
        // Two samples taken one second apart must differ, which shows the rainbow changes the
        // light over time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int rainbow = lightColor();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(rainbow != lightColor());
        view(R.id.fab_color).performClick();
        assertEquals(Colors.SALMON, lightColor());

        // White again, then recreated and left: neither activity's rainbow goes on
        for (int i = 0; i < 5; i++) {
            // Five taps from salmon step through yellow, green, pink and blue and land on white.
            view(R.id.fab_color).performClick();
        }
        controller.recreate().pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Duration.ZERO means no task is left scheduled on the main looper, so no rainbow callback
        // outlived either activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void lightButtonSetsTheBrightness() {
        launch();
        // One tap takes brightness from 100 to 50. It is saved as the percentage 50 and applied to
        // the window as 0.5.
        view(R.id.fab_light).performClick();
        assertEquals(0.5f, brightness(), 0.001f);
        assertEquals(50, settings().getInt("brightness", 0));
    }

    @Test
    public void brightnessCyclesAndLongPressToggles() {
        launch();
        // Taps cycle 100 → 50 → 20 → 5 → 100 percent.
        for (float level : new float[]{0.5f, 0.2f, 0.05f, 1.0f}) {
            view(R.id.fab_light).performClick();
            assertEquals(level, brightness(), 0.001f);
        }
        // As these steps show, a long press at full brightness drops to 20%, and at 20% or 50% it
        // returns to full.
        view(R.id.fab_light).performLongClick();
        assertEquals(0.2f, brightness(), 0.001f);
        view(R.id.fab_light).performLongClick();
        assertEquals(1.0f, brightness(), 0.001f);
        view(R.id.fab_light).performClick();
        view(R.id.fab_light).performLongClick();
        assertEquals(1.0f, brightness(), 0.001f);
    }

    @Test
    public void clockButtonChoosesATimer() {
        launch();
        // From no timer, one tap picks 15 minutes, saved as timerState 15 and timerMinute 15.
        view(R.id.fab_tuning).performClick();
        assertEquals(15, settings().getInt("timerMinute", 0));
        assertEquals(15, settings().getInt("timerState", 0));
    }

    @Test
    public void timerStepsAndPickerMapping() {
        launch();
        // Each row gives the expected timerState, timerHour and timerMinute after one more tap.
        // The steps go 30 minutes, 1 h, 2 h, 4 h, then none. timerState holds the minutes below an
        // hour, the hours from one hour up, and -1 for none.
        int[][] steps = {{30, 0, 30}, {1, 1, 0}, {2, 2, 0}, {4, 4, 0}, {-1, 0, 0}};
        view(R.id.fab_tuning).performClick();
        for (int[] step : steps) {
            view(R.id.fab_tuning).performClick();
            assertEquals(step[0], settings().getInt("timerState", 0));
            assertEquals(step[1], settings().getInt("timerHour", -1));
            assertEquals(step[2], settings().getInt("timerMinute", -1));
        }
        view(R.id.fab_tuning).performClick();
        // With a timer set, a long press clears it instead of opening the picker.
        view(R.id.fab_tuning).performLongClick();
        assertEquals(-1, settings().getInt("timerState", 0));

        view(R.id.fab_tuning).performLongClick();
        // A picked 0:15 maps onto the 15-minute step.
        pickTime(0, 15);
        assertEquals(15, settings().getInt("timerState", 0));
        assertEquals("15 min timer set", lastToast());
        view(R.id.fab_tuning).performLongClick();
        // The first long press clears the 15-minute timer and the second opens the picker. Picking
        // 0:00 then means no timer.
        view(R.id.fab_tuning).performLongClick();
        pickTime(0, 0);
        assertEquals(-1, settings().getInt("timerState", 0));
        assertEquals("No timer set", lastToast());

        view(R.id.fab_tuning).performLongClick();
        // 1:30 matches no step, so timerState is saved as 0.
        pickTime(1, 30);
        assertEquals(0, settings().getInt("timerState", -1));
        assertEquals("1 h 30 min timer set", lastToast());
        TimePickerDialog custom = picker();
        // With a picked custom timer set, a tap opens a new picker instead of stepping to the next
        // value.
        view(R.id.fab_tuning).performClick();
        assertTrue(picker() != custom && picker().isShowing());
        view(R.id.fab_tuning).performLongClick();
        assertEquals(-1, settings().getInt("timerState", 0));
        assertEquals("No timer", lastToast());
    }

    @Test
    public void timerCountsDownThenDimsTheLight() {
        launch();
        view(R.id.fab_tuning).performLongClick();
        pickTime(0, 1);
        view(R.id.fab_start_light).performClick();
        // The display shows the remaining time as hh:mm, so one minute reads 00:01.
        assertEquals("1 min timer starting", lastToast());
        assertTrue(shown(R.id.timer_layout));
        assertFalse(shown(R.id.clock));
        assertEquals("00:01", timerText());
        // By 62 s the countdown has ended and the light has begun to dim, with the screen still
        // kept on.
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        assertTrue(brightness() < 1.0f);
        assertTrue(keptOn());
        // Three minutes later, brightness is zero, keep-screen-on is cleared and the countdown is
        // hidden.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertEquals(0.0f, brightness(), 0.0f);
        assertFalse(keptOn());
        assertFalse(shown(R.id.timer_layout));

        view(R.id.baby_outline).performClick();
        view(R.id.fab_start_light).performClick();
        // Turning the light off and on again sets keep-screen-on back.
        assertTrue(keptOn());

        // Recreated and left with the timer on: neither activity's timer goes on
        controller.recreate().pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void countdownRoundsUpToTheMinute() {
        launch();
        for (int i = 0; i < 3; i++) {
            // Three taps go 15, 30, then 1 hour.
            view(R.id.fab_tuning).performClick();
        }
        view(R.id.fab_start_light).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Trace: after 6 s, 59:54 remain and the display rounds up to 01:00. After 66 s in all,
        // 58:54 remain and it shows 00:59.
        assertEquals("01:00", timerText());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("00:59", timerText());
    }

    @Test
    public void clockTapHidesItAndLightTapBringsItBack() {
        launch();
        view(R.id.fab_start_light).performClick();
        // Tapping the clock hides it. The next tap on the light only brings the clock back, with
        // no toast. The tap after that shows the stop tip.
        view(R.id.clock).performClick();
        assertFalse(shown(R.id.clock));
        view(R.id.light_source).performClick();
        assertTrue(shown(R.id.clock));
        assertNull(lastToast());
        view(R.id.light_source).performClick();
        assertEquals(activity.getString(R.string.stop), lastToast());
    }

    @Test
    public void tipsShowUntilLearnedThenEveryThirdTap() {
        launch();
        view(R.id.light_source).performClick();
        // With the light off, tapping the light shows the start tip.
        assertEquals(activity.getString(R.string.start), lastToast());
        view(R.id.fab_start_light).performClick();
        view(R.id.baby_outline).performClick();
        view(R.id.fab_start_light).performClick();
        int toasts = ShadowToast.shownToastCount();
        // After one start and one stop, the first two taps show nothing, and the third and fourth
        // each show a tip.
        view(R.id.light_source).performClick();
        view(R.id.light_source).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        view(R.id.light_source).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.stop), lastToast());
        view(R.id.light_source).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        view(R.id.baby_outline).performClick();
        // With the light off, after the start button has been used, a tap no longer shows the
        // start tip.
        view(R.id.light_source).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressTogglesNightMode() {
        salmonSettings();
        launch();
        view(R.id.fab_start_light).performClick();
        // A long press on the light with no timer running turns it black. The clock text takes the
        // light's color, and a long press on the clock brings the color back.
        view(R.id.light_source).performLongClick();
        assertEquals(Color.BLACK, lightColor());
        assertEquals(Colors.SALMON, ((TextView) view(R.id.clock)).getCurrentTextColor());
        view(R.id.clock).performLongClick();
        assertEquals(Colors.SALMON, lightColor());
    }

    @Test
    public void nightModeRefusedWhileATimerRuns() {
        salmonSettings();
        launch();
        view(R.id.fab_tuning).performClick();
        view(R.id.fab_start_light).performClick();
        // While a timer is running, the long press is not consumed and returns false, so the color
        // is unchanged.
        assertFalse(view(R.id.light_source).performLongClick());
        assertEquals(Colors.SALMON, lightColor());
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextLaunch() throws Exception {
        salmonSettings();
        launch();
        view(R.id.fab_color).performClick();
        view(R.id.fab_light).performClick();
        view(R.id.fab_start_light).performClick();
        view(R.id.clock).performClick();
        view(R.id.baby_outline).performClick();
        // The color, the 50% brightness and the hidden clock all come back after the restart.
        relaunch();
        assertEquals(Colors.YELLOW, lightColor());
        assertEquals(0.5f, brightness(), 0.001f);
        view(R.id.fab_start_light).performClick();
        assertFalse(shown(R.id.clock));
        view(R.id.baby_outline).performClick();
        view(R.id.fab_tuning).performClick();
        // The 15-minute timer is saved and shows as 00:15 on the next launch.
        relaunch();
        assertEquals("00:15", timerText());
    }

    /**
     * Only the activity and MainActivity's statics are reset. The preferences written during this
     * test stay in place.
     */
    private void relaunch() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        launch();
    }
}
