/*
 * Runs a full-screen night light with two modes: a control screen (baby-face start button plus
 * color, timer and brightness buttons) and a "light on" mode where the window becomes one color
 * field with a faint baby outline and an optional clock or countdown. Light settings live in
 * static fields, so they outlast a recreated activity in the same process; they are loaded from
 * the "settings" SharedPreferences only while currentColor still holds its Integer.MIN_VALUE
 * sentinel, and saved on pause, stop and most button actions. onCreate must bind views and build
 * the animators before setLightColor, lightOn and the listeners use them. Two Handler loops run on
 * the main thread: one cross-fades through the preset colors while WHITE is chosen, and one counts
 * the timer down and then dims the window step by step until the screen may turn off. AdManager is
 * told about create, resume, light on/off and color changes.
 */
package com.pelriza.babylight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.concurrent.TimeUnit;

/**
 * View references and animators are per instance, while the light, timer and tip settings are
 * static and shared by every instance in the process.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Brightness levels in percent; the switches in updateLightButton and lightButtonClickListener
     * match these exact values, and setScreenBrightness divides by 100, so MIN_BRIGHTNESS 5
     * becomes a window brightness of 0.05f.
     */
    private static final int MIN_BRIGHTNESS = 5;
    private static final int LOW_BRIGHTNESS = 20;
    private static final int MID_BRIGHTNESS = 50;
    private static final int MAX_BRIGHTNESS = 100;

    /* Application state */
    private boolean onPause = false;

    /* Views */
    private ConstraintLayout activityLayout;
    private ImageButton startButton;
    private ImageView timerIcon;
    private ImageButton clockButton;
    private ImageButton colorButton;
    private ImageButton lightButton;
    private ImageView lightSource;
    private TextClock clock;
    private TextView timerTxt;

    /* Light current state */
    private static int currentColor = Integer.MIN_VALUE;
    /**
     * Starts at full brightness until loadPreferences overwrites it.
     */
    private static int lightBrightness = MAX_BRIGHTNESS;
    private static boolean lightOn = false;
    /**
     * True for the pale colors (pink, green, yellow), where updateStatusBarColor asks for dark
     * status bar icons.
     */
    private static boolean lightStatusBar = false;
    private static int timerHour = 0;
    private static int timerMinute = 0;
    /**
     * Timer mode token: -1 means no timer, 0 a custom picked time, 15 and 30 the minute presets,
     * and 1, 2 and 4 the hour presets; the token does not carry a unit, so timerHour and
     * timerMinute hold the real duration.
     */
    private static int timerState = -1;
    /**
     * True while a countdown is active; lightOff clears it, and the countdown loop clears it once
     * dimming reaches zero.
     */
    private static boolean timerOn = false;
    /**
     * Wall-clock start of the countdown in milliseconds; getTimerRemaining and the countdown loop
     * measure elapsed time from it.
     */
    private static long timerTimestamp;

    /**
     * Guards against posting a second countdown loop; the loop itself clears it when it stops.
     */
    boolean timerRunning = false;

    private ImageView babyOutline;
    /**
     * Bobs the start button on the control screen; lightOn pauses it and lightOff resumes it, so
     * only one of the two animators runs at a time.
     */
    private ObjectAnimator babyAnimation;
    /**
     * Bobs the baby outline while the light is on.
     */
    private ObjectAnimator babyOutlineAnimation;

    /**
     * Start color of the current cross-fade step while WHITE is selected.
     */
    private int baseColor;
    /**
     * Latest blended color of the white cross-fade; getTextColor also uses it so toasts match the
     * fade.
     */
    private int transitionColor;
    /**
     * End color of the current cross-fade step, chosen by getTargetColor.
     */
    private int targetColor;
    /**
     * Night mode: black background with the clock and outline drawn in the light color; kept
     * static so a recreated activity restores it in lightOn.
     */
    private static boolean negativeMode = false;

    private static Typeface appFont;
    private static Typeface appFontBold;

    private static boolean firstUse = true;
    private static boolean showClock = true;
    private static boolean showTimer = true;
    /**
     * Set when the user has stopped the light by tapping the outline; while true, the stop tip is
     * shown only on every third tap of the light area.
     */
    private static boolean hasLearnedStop = false;
    /**
     * Same rule as hasLearnedStop, for the start tip on the control screen.
     */
    private static boolean hasLearnedStart = false;

    /**
     * Last toast shown, kept so it can be cancelled before a new one or when the user acts.
     */
    private Toast toast;
    private LayoutInflater inflater;

    /**
     * Kept so the ad calls made from listeners can be given the activity.
     */
    private Activity activity;

    private LinearLayout timerLayout;

    /**
     * Builds the screen; loading preferences, binding views, then applying color and brightness
     * must happen in this order because setLightColor and updateLightButton read both the loaded
     * statics and the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cleared so showToast and the handler loops treat the activity as visible.
        onPause = false;

        activity = this;

        // Keep screen on and make status bar transparent
        initScreenState();

        // Load preferences
        if (currentColor == Integer.MIN_VALUE) {
            // The sentinel is only present on the first creation in this process; a recreated
            // activity keeps the in-memory statics rather than rereading saved values.
            loadPreferences();
        }

        // Init views
        initViews();

        // Set light color
        setLightColor();

        // Set screen brightness
        setScreenBrightness();
        // Also reached inside setScreenBrightness; here it applies the icon tone picked by
        // setLightColor.
        updateStatusBarColor();

        // Set random baby face color
        randomBabyFaceColor();

        // If last time app was closed with light ON
        if (lightOn) {
            // lightOn is static, so an activity recreated while the light was on goes straight
            // back to the full-screen light.
            lightOn();
        }

        AdManager.getInstance().initMobileAds(getApplicationContext());
    }

    /**
     * Restores the visible state: the keep-screen-on flag is re-added because the timer's dimming
     * may have cleared it, tip counters start over, and only the animator for the current mode is
     * resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateStatusBarColor();
        onPause = false;
        startClickCount = 0;
        stopClickCount = 0;
        resumeAnimations();
        if(lightOn){
            hideNavigationBar();
        }
        if(!lightOn){
            // Ads are resumed only on the control screen, not over the light.
            AdManager.getInstance().onResume();
        }
    }

    /**
     * Setting onPause makes the white cross-fade poll without advancing, makes
     * reduceScreenBrightness do nothing and suppresses new toasts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        onPause = true;
        pauseAnimations();
        cancelToast();
        savePreferences();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelToast();
        savePreferences();
    }

    /**
     * Back first leaves light mode; only from the control screen does it close the activity.
     */
    @Override
    public void onBackPressed() {
        if (lightOn) {
            lightOff();
        } else {
            super.onBackPressed();
        }
        cancelToast();
    }

    /**
     * Init light on/off
     */
    private void initScreenState() {
        // Always on
        screenAlwaysOn();

        // Transparent status bar
        Window w = getWindow();
        View decorView = w.getDecorView();
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(w,decorView);
        // Dark status bar icon
        wic.setAppearanceLightStatusBars(true);
        // Lets content draw under the status bar while keeping a stable layout; hideNavigationBar
        // later replaces these flags and showNavigationBar restores them.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The translucent status flag is cleared so the transparent status bar color set next
        // takes effect.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        w.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Force the screen to stay on
     */
    private void screenAlwaysOn() {
        // The flag is also re-added in onResume and lightOn, and cleared by reduceScreenBrightness
        // once the timer has dimmed to zero.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Allow the screen to turn off
     */
    private void screenCanTurnOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Init views and listeners
     */
    private void initViews() {
        // The inflater must exist before any showToast call.
        setLayoutInflater();
        activityLayout = findViewById(R.id.activity_layout);
        timerLayout = findViewById(R.id.timer_layout);
        startButton = findViewById(R.id.fab_start_light);
        clockButton = findViewById(R.id.fab_tuning);
        colorButton = findViewById(R.id.fab_color);
        lightButton = findViewById(R.id.fab_light);
        lightSource = findViewById(R.id.light_source);
        babyOutline = findViewById(R.id.baby_outline);
        clock = findViewById(R.id.clock);
        timerTxt = findViewById(R.id.timer_text);
        timerIcon = findViewById(R.id.timer_icon);
        // Before a countdown starts this shows the stored duration as hours and minutes.
        timerTxt.setText(getTimerRemaining());
        // Fonts are kept in statics; showToast uses the bold one for tip text.
        appFontBold = ResourcesCompat.getFont(getApplicationContext(), R.font.hp_simplified_556);
        appFont = ResourcesCompat.getFont(getApplicationContext(), R.font.hp_simplified_265);
        clock.setTypeface(appFont);
        startButton.setOnClickListener(startButtonClickListener);
        clockButton.setOnClickListener(clockButtonClickListener);
        clockButton.setOnLongClickListener(clockButtonLongClickListener);
        colorButton.setOnClickListener(colorButtonClickListener);
        lightButton.setOnClickListener(lightButtonClickListener);
        lightButton.setOnLongClickListener(lightButtonLongClickListener);
        babyOutline.setOnClickListener(stopButtonClickListener);
        lightSource.setOnClickListener(lightSourceOnClickListener);
        lightSource.setOnLongClickListener(lightSourceOnLongClickListener);
        timerLayout.setOnClickListener(timerClickListener);
        clock.setOnClickListener(clockClickListener);
        // A long press on the clock toggles night mode through the same listener as a long press
        // on the light area.
        clock.setOnLongClickListener(lightSourceOnLongClickListener);

        // Set button background
        updateLightButton();

        // Set clock button
        updateClockButton();

        // Set animations
        setAnimations();

        // Init ads
        AdManager.getInstance().init(this);
    }

    /**
     * Applies lightStatusBar; passing true asks for dark icons suited to a light background, false
     * for light icons.
     */
    private void updateStatusBarColor() {
        Window w = getWindow();
        View decorView = w.getDecorView();
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(w,decorView);
        wic.setAppearanceLightStatusBars(lightStatusBar);
    }

    /**
     * Copies the window attributes, sets or clears only the given bits, and writes them back; for
     * example, bits FLAG_TRANSLUCENT_STATUS with on false clears that one bit and leaves every
     * other flag as it was.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Update light button background
     */
    private void updateLightButton() {
        // Only the four defined levels change the icon; any other stored value leaves the current
        // drawable in place.
        switch (lightBrightness) {
            case MAX_BRIGHTNESS:
                lightButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lightbulb_max));
                break;
            case MID_BRIGHTNESS:
                lightButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.lightbulb_mid));
                break;
            case LOW_BRIGHTNESS:
                lightButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.lightbulb_low));
                break;
            case MIN_BRIGHTNESS:
                lightButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.lightbulb_min));
                break;
        }
    }

    /**
     * Update clock button background
     */
    private void updateClockButton() {
        // State 0 (custom time) still gets a preset icon when the duration matches a preset, for
        // example 0 h 30 min gives the 30-minute icon and 2 h 0 min the 2-hour icon; any other
        // custom time gets the generic timer icon.
        int icon;
        switch (timerState) {
            case -1:
                icon = R.drawable.clock_icon;
                break;
            case 0:
                if (timerHour == 0) {
                    if (timerMinute == 15) {
                        icon = R.drawable.timer_icon_15m;
                    } else if (timerMinute == 30) {
                        icon = R.drawable.timer_icon_30m;
                    } else {
                        icon = R.drawable.timer_icon;
                    }
                } else {
                    if (timerMinute == 0) {
                        if (timerHour == 1) {
                            icon = R.drawable.timer_icon_1h;
                        } else if (timerHour == 2) {
                            icon = R.drawable.timer_icon_2h;
                        } else if (timerHour == 4) {
                            icon = R.drawable.timer_icon_4h;
                        } else {
                            icon = R.drawable.timer_icon;
                        }
                    } else {
                        icon = R.drawable.timer_icon;
                    }
                }
                break;
            case 4:
                icon = R.drawable.timer_icon_4h;
                break;
            case 15:
                icon = R.drawable.timer_icon_15m;
                break;
            case 30:
                icon = R.drawable.timer_icon_30m;
                break;
            case 1:
                icon = R.drawable.timer_icon_1h;
                break;
            case 2:
                icon = R.drawable.timer_icon_2h;
                break;
            default:
                icon = R.drawable.clock_icon;
                break;
        }
        clockButton.setImageDrawable(ContextCompat.getDrawable(this, icon));
        // The countdown row shows only while a countdown runs and the user has not hidden it with
        // a tap.
        if (showTimer && timerOn) {
            timerLayout.setVisibility(View.VISIBLE);
        } else {
            timerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Change light color by cycling colors
     */
    private void changeLightColor() {
        // Order of the cycle is salmon, yellow, green, pink, blue, white, then back to salmon; a
        // color outside this list, such as the sentinel, is left unchanged.
        if (currentColor == Colors.SALMON) {
            currentColor = Colors.YELLOW;
        } else if (currentColor == Colors.YELLOW) {
            currentColor = Colors.GREEN;
        } else if (currentColor == Colors.GREEN) {
            currentColor = Colors.PINK;
        } else if (currentColor == Colors.PINK) {
            currentColor = Colors.BLUE;
        } else if (currentColor == Colors.BLUE) {
            currentColor = Colors.WHITE;
        } else if (currentColor == Colors.WHITE) {
            currentColor = Colors.SALMON;
        }
        // Set color
        setLightColor();
        // Set random baby color
        randomBabyFaceColor();
    }

    /**
     * Tints every control to currentColor, picks the palette icon and the icon tint, and decides
     * lightStatusBar; it is reset to false first so only pink, green and yellow end with it true.
     */
    private void setLightColor() {
        int buttonIconColor;
        lightStatusBar = false;
        if (currentColor == Colors.WHITE) {
            // White has no colored fill of its own, so the start button uses salmon instead.
            startButton.getBackground().setColorFilter(Colors.SALMON, PorterDuff.Mode.SRC_ATOP);
        } else {
            startButton.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        }
        colorButton.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        clockButton.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        lightButton.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        if (currentColor == Colors.SALMON) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon_1));
            buttonIconColor = Colors.WHITE;
        } else if (currentColor == Colors.PINK) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon_4));
            buttonIconColor = Colors.GREY;
            lightStatusBar = true;
        } else if (currentColor == Colors.BLUE) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon_5));
            buttonIconColor = Colors.WHITE;
        } else if (currentColor == Colors.GREEN) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon_3));
            buttonIconColor = Colors.GREY;
            lightStatusBar = true;
        } else if (currentColor == Colors.WHITE) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon));
            buttonIconColor = Colors.WHITE;
        } else if (currentColor == Colors.YELLOW) {
            colorButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.palette_icon_2));
            buttonIconColor = Colors.GREY;
            lightStatusBar = true;
        } else {
            // A color outside the six presets keeps the old palette icon and gets a salmon icon
            // tint.
            buttonIconColor = Colors.SALMON;
        }
        colorButton.setColorFilter(buttonIconColor);
        clockButton.setColorFilter(buttonIconColor);
        lightButton.setColorFilter(buttonIconColor);
        // White is painted by the cross-fade loop, which fills the light area and button
        // backgrounds itself.
        if (currentColor != Colors.WHITE) {
            lightSource.setBackgroundColor(currentColor);
        } else {
            startColorTransition();
        }
        updateStatusBarColor();
    }

    /**
     * For white light, cycle through the colors
     */
    private boolean transitionRunning = false;
    /**
     * Step number inside the current fade, starting again at 0 each time a target is reached.
     */
    private int incrementCount = 0;
    /**
     * Number of completed fades; it selects the speed table below, so the first fades run fast and
     * then settle to a slow pace.
     */
    private int colorChangeCount = 0;
    /**
     * Starts the white-mode cross-fade loop unless one is running: it picks a random preset as
     * base, fades toward getTargetColor(base), and on arrival makes the target the new base, so
     * colors flow salmon, yellow, green, pink, blue and around again. The loop paints the light
     * area, or in night mode the clock and outline, plus the three button backgrounds, and ends by
     * itself once currentColor is no longer WHITE or the activity is destroyed.
     */
    private void startColorTransition() {
        if (!transitionRunning) {
            transitionRunning = true;
            colorChangeCount = 0;
            baseColor = getRandomColor();
            targetColor = getTargetColor(baseColor);
            transitionColor = baseColor;
            colorButton.getBackground().setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
            clockButton.getBackground().setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
            lightButton.getBackground().setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
            Log.d(TAG, "Color target salmon");
            if (negativeMode) {
                clock.setTextColor(baseColor);
                babyOutline.getBackground().setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                lightSource.setBackgroundColor(baseColor);
            }
            final Handler colorHandler = new Handler();
            // Delay before the first transition step
            int delayAvoidTransitionEnd = 250;
            colorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ending here instead of reposting is the only way the loop stops; it clears
                    // the flag and counters so a later switch to white starts afresh.
                    if (currentColor == Colors.WHITE && !isDestroyed()) {
                        if (!onPause) {
                            // Regular transition
                            float red;
                            float green;
                            float blue;
                            // Step delay and number of steps for each color change
                            int timeOut;
                            int steps;
                            // Each fade takes steps times timeOut milliseconds: fade 0 is 30 × 10
                            // ms, about 0.3 s, then 0.9 s, 1.5 s, 3 s, and from the fifth fade on
                            // 200 × 50 ms, 10 s per color.
                            switch (colorChangeCount) {
                                case 0:
                                    // Initial speed
                                    timeOut = 10;
                                    steps = 30;
                                    break;
                                case 1:
                                    // Slowing down
                                    timeOut = 15;
                                    steps = 60;
                                    break;
                                case 2:
                                    // Slowing down
                                    timeOut = 20;
                                    steps = 75;
                                    break;
                                case 3:
                                    // Slowing down
                                    timeOut = 30;
                                    steps = 100;
                                    break;
                                default:
                                    // Regular speed
                                    timeOut = 50;
                                    steps = 200;
                                    break;
                            }
                            incrementCount++;
                            red = (Color.red(targetColor) - Color.red(baseColor));
                            green = (Color.green(targetColor) - Color.green(baseColor));
                            blue = (Color.blue(targetColor) - Color.blue(baseColor));
                            // Each channel moves incrementCount/steps of the way from base to
                            // target and is truncated to int; for example base red 250, target red
                            // 255, steps 30 and incrementCount 10 give 250 + 10 × (5/30) = 251.67,
                            // stored as 251.
                            int newR = (int) (Color.red(baseColor) + (incrementCount * (red / steps)));
                            int newG = (int) (Color.green(baseColor) + (incrementCount * (green / steps)));
                            int newB = (int) (Color.blue(baseColor) + (incrementCount * (blue / steps)));
                            transitionColor = Color.rgb(newR, newG, newB);
                            float redDiff = (Color.red(targetColor) - Color.red(transitionColor));
                            float greenDiff = (Color.green(targetColor) - Color.green(transitionColor));
                            float blueDiff = (Color.blue(targetColor) - Color.blue(transitionColor));
                            if (negativeMode) {
                                clock.setTextColor(transitionColor);
                                babyOutline.getBackground().setColorFilter(transitionColor, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                lightSource.setBackgroundColor(transitionColor);
                            }
                            colorButton.getBackground().setColorFilter(transitionColor, PorterDuff.Mode.SRC_ATOP);
                            clockButton.getBackground().setColorFilter(transitionColor, PorterDuff.Mode.SRC_ATOP);
                            lightButton.getBackground().setColorFilter(transitionColor, PorterDuff.Mode.SRC_ATOP);
                            // A fade counts as finished once every channel is within 1 of the
                            // target; this absorbs truncation and float rounding near the last
                            // step.
                            if (Math.abs(redDiff) < 2 && Math.abs(greenDiff) < 2 && Math.abs(blueDiff) < 2) {
                                incrementCount = 0;
                                colorChangeCount++;
                                baseColor = targetColor;
                                targetColor = getTargetColor(baseColor);
                            }
                            colorHandler.postDelayed(this, timeOut);
                        } else {
                            // While paused it polls every 500 ms without advancing, so the fade
                            // continues where it stopped after resume.
                            colorHandler.postDelayed(this, 500);
                        }
                    } else {
                        transitionRunning = false;
                        incrementCount = 0;
                        colorChangeCount = 0;
                    }
                }
            }, delayAvoidTransitionEnd);
        }
    }

    /**
     * Default color initialisation
     */
    private void initColor() {
        // Picks among the five non-white presets; reached on first use or when no preferences
        // object exists.
        currentColor = getRandomColor();
    }

    /**
     * Get a random color
     */
    private int getRandomColor() {
        // Values 1 to 4 map to pink, yellow, green and blue; any other value, including 0, gives
        // salmon.
        int number = Utils.randomBetween(0, 4);
        switch (number) {
            case 1:
                return Colors.PINK;
            case 2:
                return Colors.YELLOW;
            case 3:
                return Colors.GREEN;
            case 4:
                return Colors.BLUE;
            default:
                return Colors.SALMON;
        }
    }

    /**
     * Get the color that will be the target color given the current color
     */
    private int getTargetColor(int currentColor) {
        // Fade order used by the white loop: salmon, yellow, green, pink, blue, then salmon again;
        // any other input, white included, yields yellow. The parameter shadows the field of the
        // same name.
        if (currentColor == Colors.SALMON) {
            return Colors.YELLOW;
        } else if (currentColor == Colors.YELLOW) {
            return Colors.GREEN;
        } else if (currentColor == Colors.GREEN) {
            return Colors.PINK;
        } else if (currentColor == Colors.PINK) {
            return Colors.BLUE;
        } else if (currentColor == Colors.BLUE) {
            return Colors.SALMON;
        } else {
            return Colors.YELLOW;
        }
    }

    /**
     * Pick a new color the baby face
     */
    private void randomBabyFaceColor() {
        // 1, 2 and 3 pick gold, brown and black faces and any other value the white face; with
        // WHITE chosen the rainbow variant of the same face is used.
        int number = Utils.randomBetween(0, 3);
        switch (number) {
            case 1:
                if (currentColor == Colors.WHITE) {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_rainbow_gold));
                } else {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_face_gold));
                }
                break;
            case 2:
                if (currentColor == Colors.WHITE) {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_rainbow_brown));
                } else {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_face_brown));
                }
                break;
            case 3:
                if (currentColor == Colors.WHITE) {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_rainbow_black));
                } else {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_face_black));
                }
                break;
            default:
                if (currentColor == Colors.WHITE) {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_rainbow_white));
                } else {
                    startButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baby_face_white));
                }
                break;
        }
    }

    /**
     * Night mode ON, with dark background
     */
    private void negativeModeOn() {
        // For WHITE the clock and outline color are left to the cross-fade loop, which tints them
        // on its next step.
        negativeMode = true;

        lightSource.setBackgroundColor(Color.BLACK);
        babyOutline.setBackground(getDrawable(R.drawable.baby_face_outline_negative));

        if (currentColor != Colors.WHITE) {
            clock.setTextColor(currentColor);
            babyOutline.getBackground().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        }
        // Full opacity because in night mode the outline and clock are the only lit parts of the
        // screen.
        clock.setAlpha(1);
        babyOutline.setAlpha(1);
    }

    /**
     * Night mode OFF
     */
    private void negativeModeOff() {
        // Also clears the static flag, so night mode is lost when lightOff runs; for WHITE the
        // cross-fade loop repaints the light area on its next step.
        negativeMode = false;

        if (currentColor != Colors.WHITE) {
            lightSource.setBackgroundColor(currentColor);
        }

        clock.setTextColor(Color.BLACK);
        babyOutline.setBackground(getDrawable(R.drawable.baby_face_outline));
        babyOutline.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        // Normal mode shows the clock and outline as a faint dark overlay at 12% opacity;
        // highlightBaby restores the same values.
        clock.setAlpha(0.12f);
        babyOutline.setAlpha(0.12f);
    }

    /**
     * Switch to next timer state
     */
    private void switchTimerState() {
        // Clock button cycle: none, 15 min, 30 min, 1 h, 2 h, 4 h, then none; a custom time (state
        // 0) also goes back to none. Returning to none re-enables the clock display. The new state
        // is saved at once.
        switch (timerState) {
            case -1:
                timerState = 15;
                timerHour = 0;
                timerMinute = 15;
                break;
            case 4:
            case 0:
                showClock = true;
                timerState = -1;
                timerHour = 0;
                timerMinute = 0;
                break;
            case 15:
                timerState = 30;
                timerHour = 0;
                timerMinute = 30;
                break;
            case 30:
                timerState = 1;
                timerHour = 1;
                timerMinute = 0;
                break;
            case 1:
                timerState = 2;
                timerHour = 2;
                timerMinute = 0;
                break;
            case 2:
                timerState = 4;
                timerHour = 4;
                timerMinute = 0;
                break;
        }
        updateClockButton();
        savePreferences();
    }

    /**
     * Hide navigation bar
     */
    private void hideNavigationBar() {
        // Replaces all system UI flags, so the layout flags set in initScreenState are dropped
        // while the light is on; sticky immersive lets a swipe reveal the bars briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Show navigation bar
     */
    private void showNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Light ON: fullscreen light mode.
     */
    private void lightOn() {
        // Switches to light mode: keeps the screen awake, goes full screen, hides the controls,
        // shows the outline, and starts or resumes the countdown and the clock or timer row.
        lightOn = true;
        screenAlwaysOn();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigationBar();
        updateStatusBarColor();

        // Displays items according to "light on" layout
        if (negativeMode) {
            negativeModeOn();
        }
        // Animates the following visibility changes as one layout transition.
        TransitionManager.beginDelayedTransition(activityLayout);
        startButton.setVisibility(View.GONE);
        clockButton.setVisibility(View.GONE);
        colorButton.setVisibility(View.GONE);
        lightButton.setVisibility(View.GONE);

        // Starts the countdown loop if a duration is set or a countdown was already on, unless a
        // loop is already posted; the start button calls startTimer first, so in that path the
        // loop is already flagged and this is skipped, while after a recreation it resumes with
        // the kept timestamp.
        if ((isTimerSet() || timerOn) && !timerRunning) {
            resumeTimer();
        }
        // The countdown row wins over the clock; the clock appears only when the user has not
        // hidden it and no countdown loop is alive.
        if (timerOn && timerRunning && showTimer) {
            timerLayout.setVisibility(View.VISIBLE);
        } else {
            if (showClock && !timerRunning) {
                clock.setVisibility(View.VISIBLE);
            }
        }
        babyOutline.setVisibility(View.VISIBLE);

        // Start outline animation, pause baby animation
        if (babyOutlineAnimation.isPaused()) {
            babyOutlineAnimation.resume();
        } else {
            babyOutlineAnimation.start();
        }
        babyAnimation.pause();
        AdManager.getInstance().onLightOn();
    }

    /**
     * Light OFF: back to original light mode
     */
    private void lightOff() {
        // Clearing timerOn makes the countdown loop stop at its next tick, and reapplying the
        // chosen brightness undoes any dimming the timer had done.
        lightOn = false;

        timerOn = false;

        setScreenBrightness();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showNavigationBar();
        updateStatusBarColor();

        // Displays items according to "light off" layout
        negativeModeOff();
        TransitionManager.beginDelayedTransition(activityLayout);
        startButton.setVisibility(View.VISIBLE);
        clockButton.setVisibility(View.VISIBLE);
        colorButton.setVisibility(View.VISIBLE);
        lightButton.setVisibility(View.VISIBLE);
        clock.setVisibility(View.GONE);
        timerLayout.setVisibility(View.GONE);
        babyOutline.setVisibility(View.GONE);

        // Start baby animation
        if (babyAnimation.isPaused()) {
            babyAnimation.resume();
        } else {
            babyAnimation.start();
        }
        babyOutlineAnimation.pause();
        AdManager.getInstance().onLightOff(activity);
    }

    /**
     * Set animations
     */
    private void setAnimations() {
        // Must run after the views are bound, since each animator targets a view field.
        setBabyAnimation();
        setBabyOutlineAnimation();
        setTimerAnimation();
    }

    /**
     * Pause animations
     */
    private void pauseAnimations() {
        // Both are paused; resumeAnimations brings back only the one matching the current mode.
        babyAnimation.pause();
        babyOutlineAnimation.pause();
    }

    /**
     * Resume animations
     */
    private void resumeAnimations() {
        if (lightOn) {
            babyOutlineAnimation.resume();
        } else {
            babyAnimation.resume();
        }
    }

    /**
     * Set baby face outline animation
     */
    private void setBabyOutlineAnimation() {
        // Moves the outline 10 dp down and back, 2 s each way, forever; lightOn starts it the
        // first time.
        babyOutlineAnimation = ObjectAnimator.ofFloat(babyOutline, View.TRANSLATION_Y, Utils.convertDpToPixel(10, this));
        babyOutlineAnimation.setRepeatCount(ValueAnimator.INFINITE);
        babyOutlineAnimation.setRepeatMode(ValueAnimator.REVERSE);
        babyOutlineAnimation.setDuration(2000);
    }

    /**
     * Set baby face animation
     */
    private void setBabyAnimation() {
        // Started at once because the app opens on the control screen, where the baby face bobs.
        babyAnimation = ObjectAnimator.ofFloat(startButton, View.TRANSLATION_Y, Utils.convertDpToPixel(10, this));
        babyAnimation.setRepeatCount(ValueAnimator.INFINITE);
        babyAnimation.setRepeatMode(ValueAnimator.REVERSE);
        babyAnimation.setDuration(2000);
        babyAnimation.start();
    }

    /**
     * Set timer animation
     */
    private void setTimerAnimation() {
        // Pulses the timer icon from full size to 90% around its center and back, 2 s each way.
        final ScaleAnimation animation = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.start();
        timerIcon.setAnimation(animation);
    }

    /**
     * Baby outline acting as a stop button for the light
     */
    private final View.OnClickListener stopButtonClickListener = v -> {
        cancelToast();
        if (lightOn) {
            lightOff();
            hasLearnedStop = true;
            stopClickCount = 0;
        }
    };

    /**
     * Start light button.
     */
    private final View.OnClickListener startButtonClickListener = v -> {
        // startTimer runs before lightOn so the timestamp is set and the loop is already flagged
        // running when lightOn checks it.
        cancelToast();
        if (isTimerSet()) {
            startTimer();
        }
        lightOn();
        hasLearnedStart = true;
        startClickCount = 0;
    };

    /**
     * Clicks counted before showing the start/stop tip again
     */
    private int stopClickCount = 0;
    /**
     * Taps on the light area since the last tip; after a tip is learned, a tip shows again only on
     * the third tap.
     */
    private int startClickCount = 0;

    /**
     * Show a tip to help the user learn how to start or stop the light
     */
    private final View.OnClickListener lightSourceOnClickListener = v -> {
        // Flashes the baby, then in light mode first brings back a hidden countdown row or clock;
        // only when both are as they should be does it handle the stop tip. Example: with
        // hasLearnedStop true, taps one and two only raise stopClickCount to 1 and 2, tap three
        // shows the tip, resets the count and clears the learned flag, so every later tap shows
        // the tip until the user stops the light once.
        highlightBaby();
        if (lightOn) {
            hideNavigationBar();
            if (timerOn && timerLayout.getVisibility() == View.GONE) {
                TransitionManager.beginDelayedTransition(activityLayout);
                timerLayout.setVisibility(View.VISIBLE);
                showTimer = true;
            } else if (!timerOn && clock.getVisibility() == View.GONE) {
                TransitionManager.beginDelayedTransition(activityLayout);
                clock.setVisibility(View.VISIBLE);
                showClock = true;
                updateClockButton();
            } else if (!hasLearnedStop || stopClickCount >= 2) {
                showToast(getResources().getString(R.string.stop));
                stopClickCount = 0;
                hasLearnedStop = false;
            } else {
                stopClickCount++;
            }
        } else {
            if (!hasLearnedStart || startClickCount >= 2) {
                showToast(getResources().getString(R.string.start));
                startClickCount = 0;
                hasLearnedStart = false;
            } else {
                startClickCount++;
            }
        }
    };

    /**
     * Toggle night mode while the light is on without timer and the clock is shown.
     */
    private final View.OnLongClickListener lightSourceOnLongClickListener = v -> {
        // Toggles night mode only in light mode, without a countdown and with the clock shown;
        // otherwise it returns false and leaves the long press unconsumed.
        if (lightOn && !timerOn && showClock) {
            negativeMode = !negativeMode;
            if (negativeMode) {
                negativeModeOn();
            } else {
                negativeModeOff();
            }
            return true;
        }
        return false;
    };

    /**
     * Timer click listener
     */
    private final View.OnClickListener timerClickListener = v -> {
        // Hiding the row is remembered in showTimer, so updateClockButton and lightOn keep it
        // hidden until a tap on the light area shows it again.
        if (timerLayout.getVisibility() == View.VISIBLE) {
            TransitionManager.beginDelayedTransition(activityLayout);
            timerLayout.setVisibility(View.GONE);
            showTimer = false;
        }
    };

    /**
     * Clock click listener
     */
    private final View.OnClickListener clockClickListener = v -> {
        // In night mode the clock stays visible, since it is then one of the few lit elements.
        if (clock.getVisibility() == View.VISIBLE && !negativeMode) {
            TransitionManager.beginDelayedTransition(activityLayout);
            clock.setVisibility(View.GONE);
            showClock = false;
        }
    };

    /**
     * Clock button click listener. Timer selection.
     */
    private final View.OnClickListener clockButtonClickListener = v -> {
        // With a custom time the button reopens the picker instead of cycling; a long press is
        // then needed to clear it.
        if (timerState == 0) {
            showTimePickerDialog();
        } else {
            switchTimerState();
        }
    };

    /**
     * Long press: with no timer it opens the picker, with a custom time it clears it through
     * switchTimerState and tells the user, and with a preset it clears it directly. It always
     * consumes the press.
     */
    private final View.OnLongClickListener clockButtonLongClickListener = v -> {
        if (timerState == -1) {
            showTimePickerDialog();
        } else if (timerState == 0) {
            switchTimerState();
            showToast(getString(R.string.no_timer));
        } else {
            showClock = true;
            timerState = -1;
            timerHour = 0;
            timerMinute = 0;
            updateClockButton();
            savePreferences();
        }

        return true;
    };

    /**
     * Change color button click listener. Change to next color.
     */
    private final View.OnClickListener colorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Changes the color and refreshes the baby face before the ad hook and the save.
            changeLightColor();
            cancelToast();
            AdManager.getInstance().onChangeColor(activity);
            savePreferences();
        }
    };

    /**
     * Light button click listener. Cycle through brightness levels.
     */
    private final View.OnClickListener lightButtonClickListener = v -> {
        // Cycles 100, 50, 20, 5, then back to 100; any other stored value jumps to 100.
        switch (lightBrightness) {
            case MAX_BRIGHTNESS:
                lightBrightness = MID_BRIGHTNESS;
                break;
            case MID_BRIGHTNESS:
                lightBrightness = LOW_BRIGHTNESS;
                break;
            case LOW_BRIGHTNESS:
                lightBrightness = MIN_BRIGHTNESS;
                break;
            default:
                lightBrightness = MAX_BRIGHTNESS;
                break;
        }
        updateLightButton();
        setScreenBrightness();
        cancelToast();
        savePreferences();
    };

    /**
     * Light button long click listener. Toggle between max and low brightness.
     */
    private final View.OnLongClickListener lightButtonLongClickListener = v -> {
        // Toggles between full and low brightness; any level other than full goes to full.
        if (lightBrightness == MAX_BRIGHTNESS) {
            lightBrightness = LOW_BRIGHTNESS;
        } else {
            lightBrightness = MAX_BRIGHTNESS;
        }
        updateLightButton();
        setScreenBrightness();
        cancelToast();
        return true;
    };

    /**
     * Custom toast setup
     */
    private void setLayoutInflater() {
        inflater = getLayoutInflater();
    }

    /**
     * Get text color for toast message
     *
     * @return text color
     */
    private int getTextColor() {
        // For WHITE there is no fixed color, so the toast takes the current fade color.
        int textColor;
        if (currentColor == Colors.WHITE) {
            textColor = transitionColor;
        } else {
            textColor = currentColor;
        }
        return textColor;
    }

    /**
     * Show custom toast
     *
     * @param text message
     */
    public void showToast(String text) {
        // No toast is shown while paused; pale colors and night mode use the night layout so the
        // text stays readable.
        if (!onPause) {
            View layout;
            // Cancels the previous toast so messages replace each other instead of queueing.
            cancelToast();

            toast = new Toast(getApplicationContext());
            if (lightStatusBar || negativeMode) {
                layout = inflater.inflate(R.layout.custom_toast_night_layout, null);
            } else {
                layout = inflater.inflate(R.layout.custom_toast_layout, null);
            }
            TextView message = layout.findViewById(R.id.toast_message);
            message.setTypeface(appFontBold);

            toast.setDuration(Toast.LENGTH_SHORT);

            message.setText(text);

            message.setTextColor(getTextColor());

            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Cancel toast if it is queued
     */
    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Load preferences
     */
    private void loadPreferences() {
        // On first use only a color is chosen and firstUse is cleared; every other setting keeps
        // its default until a later savePreferences writes the whole set.
        SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (prefs != null) {
            firstUse = prefs.getBoolean("firstUse", true);
            if (firstUse) {
                initColor();
                firstUse = false;
            } else {
                // A missing color key gives a random preset rather than the sentinel.
                currentColor = prefs.getInt("color", getRandomColor());
                showClock = prefs.getBoolean("clock", true);
                lightBrightness = prefs.getInt("brightness", MAX_BRIGHTNESS);
                hasLearnedStart = prefs.getBoolean("startLearned", false);
                hasLearnedStop = prefs.getBoolean("stopLearned", false);
                timerHour = prefs.getInt("timerHour", 0);
                timerMinute = prefs.getInt("timerMinute", 0);
                timerState = prefs.getInt("timerState", -1);
            }
        } else {
            initColor();
        }
    }

    /**
     * Save preferences
     */
    public void savePreferences() {
        // Writes every persisted setting under fixed keys; apply commits in memory now and writes
        // to disk in the background.
        SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstUse", firstUse);
        editor.putInt("color", currentColor);
        editor.putBoolean("clock", showClock);
        editor.putInt("brightness", lightBrightness);
        editor.putBoolean("startLearned", hasLearnedStart);
        editor.putBoolean("stopLearned", hasLearnedStop);
        editor.putInt("timerHour", timerHour);
        editor.putInt("timerMinute", timerMinute);
        editor.putInt("timerState", timerState);
        editor.apply();
    }

    /**
     * Make the baby face more transparent or the baby face outline even more visible
     */
    private void highlightBaby() {
        // A 50 ms flash: in light mode the outline fades or brightens then returns to its mode's
        // resting opacity, otherwise the start button dims to 70% and returns to full.
        if (lightOn) {
            if (negativeMode) {
                babyOutline.setAlpha(0.75f);
            } else {
                babyOutline.setAlpha(0.05f);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (negativeMode) {
                        babyOutline.setAlpha(1.0f);
                    } else {
                        babyOutline.setAlpha(0.12f);
                    }
                }
            }, 50);
        } else {
            startButton.setAlpha(0.7f);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startButton.setAlpha(1.0f);
                }
            }, 50);
        }
    }

    /**
     * Set the screen brightness
     */
    private void setScreenBrightness() {
        setScreenBrightness(lightBrightness);
    }

    /**
     * Set the screen brightness to a specific value
     *
     * @param brightness in percent
     */
    private void setScreenBrightness(int brightness) {
        // Set screen brightness
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // Percent to the window's 0 to 1 range, for example 20 becomes 0.2f.
        layoutpars.screenBrightness = brightness / 100.0f;
        getWindow().setAttributes(layoutpars);
        updateStatusBarColor();
    }

    // Timer handler
    private void startTimer() {
        // Records the start time before resumeTimer so the first remaining-time text is already
        // correct.
        timerTimestamp = System.currentTimeMillis();
        resumeTimer();
        showToast(getTimerStr() + " " + getString(R.string.timer_starting));
    }

    /**
     * Sets timerOn and posts one loop unless one runs: after a 5 s start delay it refreshes the
     * remaining time every second, and once the duration has passed it dims every 250 ms. The loop
     * ends when the light goes off, timerOn is cleared, or the activity is destroyed.
     */
    private void resumeTimer() {
        timerOn = true;
        timerTxt.setText(getTimerRemaining());

        if (!timerRunning) {
            timerRunning = true;
            final Handler handler = new Handler();
            int startDelay = 5000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lightOn && timerOn && !isDestroyed()) {
                        timerTxt.setText(getTimerRemaining());
                        // Elapsed time past the full duration switches the loop from counting to
                        // dimming.
                        if (getTimerDurationMs() < System.currentTimeMillis() - timerTimestamp) {
                            // timerOn goes false when the screen reaches zero, so the next tick
                            // ends the loop.
                            timerOn = !reduceScreenBrightness();
                            handler.postDelayed(this, 250);
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    } else {
                        timerRunning = false;
                    }
                }
            }, startDelay);
        }
    }

    /**
     * Multiplies the current window brightness by a factor that shrinks the step as the level
     * falls: 0.85 above 50%, 0.95 above 20%, 0.98 below. Starting from 100% it takes 5 steps to
     * about 44%, 16 more to about 19.5%, and about 296 more to drop under 0.05%, roughly 317 steps
     * or 80 s at 250 ms each. While paused nothing changes and it returns false.
     */
    private boolean reduceScreenBrightness() {
        boolean screenOff = false;
        if (!onPause) {
            WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
            float brightness = layoutpars.screenBrightness * 100.0f;
            float dimFactor;
            if (brightness > MID_BRIGHTNESS) {
                dimFactor = 0.85f;
            } else if (brightness > LOW_BRIGHTNESS) {
                dimFactor = 0.95f;
            } else {
                dimFactor = 0.98f;
            }
            brightness *= dimFactor;
            if (brightness < 0.05f) {
                // At zero the countdown row is hidden and the keep-screen-on flag is cleared, so
                // the system's normal timeout can switch the screen off.
                layoutpars.screenBrightness = 0.0f;
                timerLayout.setVisibility(View.GONE);
                screenCanTurnOff();
                screenOff = true;
            } else {
                layoutpars.screenBrightness = brightness / 100.0f;
            }
            getWindow().setAttributes(layoutpars);
            updateStatusBarColor();
        }
        return screenOff;
    }

    private static boolean isTimerSet() {
        return timerHour != 0 || timerMinute != 0;
    }

    private long getTimerDurationMs() {
        // For example 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms; the long literal
        // makes the final multiplications long.
        return timerHour * 60 * 60 * 1000L + timerMinute * 60 * 1000L;
    }

    /**
     * Builds the label used in toasts: minutes only, hours only, or hours then minutes, each
     * followed by its unit string; no duration gives the "no" string.
     */
    private String getTimerStr() {
        if (isTimerSet()) {
            if (timerHour == 0) {
                return timerMinute + " " + getString(R.string.minute);
            } else if (timerMinute == 0) {
                return timerHour + " " + getString(R.string.hour);
            } else {
                return timerHour + " " + getString(R.string.hour) + " " + timerMinute + " " + getString(R.string.minute);
            }
        } else {
            return getString(R.string.no);
        }
    }

    /**
     * While counting, shows the remaining hours and minutes with any partial minute rounded up;
     * for example 1 h 29 min 10 s shows 01:30, and 59 min 30 s rolls over to 01:00. Once the end
     * time has passed it shows 00:00; with no countdown it shows the set duration.
     */
    private static String getTimerRemaining() {
        if (timerOn) {
            long end = timerTimestamp + timerHour * 60 * 60 * 1000L + timerMinute * 60 * 1000L;
            long timeRemaining = end - System.currentTimeMillis();
            if (timeRemaining > 0) {

                long days = TimeUnit.MILLISECONDS.toDays(timeRemaining);
                timeRemaining -= TimeUnit.DAYS.toMillis(days);
                long hours = TimeUnit.MILLISECONDS.toHours(timeRemaining);
                timeRemaining -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(timeRemaining);
                timeRemaining -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(timeRemaining);

                if (seconds > 0) {
                    // Round the remaining seconds up
                    if (minutes < 59) {
                        // Up to the next minute
                        minutes++;
                    } else {
                        // Up to the next hour
                        minutes = 0;
                        hours++;
                    }
                }

                return String.format("%02d:%02d", hours, minutes);
            }
            return "00:00";
        } else {
            long hours = timerHour;
            long minutes = timerMinute;
            return String.format("%02d:%02d", hours, minutes);
        }
    }

    public void showTimePickerDialog() {
        // Maps the picked 24-hour time onto a timerState token: 00:00 clears the timer, 0:15,
        // 0:30, 1:00, 2:00 and 4:00 get their preset tokens, and any other time becomes custom
        // (0).
        TimePickerDialog.OnTimeSetListener onTimeSetListener = (timePicker, hour, minute) -> {
                                    // when the time is selected
                                    // here you get hour and minutes
                                    timerHour = hour;
                                    timerMinute = minute;
                                    if (timerHour == 0 && timerMinute == 0) {
                                        timerState = -1;
                                        showClock = true;
                                    } else if (timerHour == 0) {
                                        if (timerMinute == 15) {
                                            timerState = 15;
                                        } else if (timerMinute == 30) {
                                            timerState = 30;
                                        } else {
                                            timerState = 0;
                                        }
                                    } else if (timerMinute == 0) {
                                        if (timerHour == 1) {
                                            timerState = 1;
                                        } else if (timerHour == 2) {
                                            timerState = 2;
                                        } else if (timerHour == 4) {
                                            timerState = 4;
                                        } else {
                                            timerState = 0;
                                        }
                                    } else {
                                        timerState = 0;
                                    }

                                    showToast(getTimerStr() + " " + getString(R.string.timer_set));
                                    updateClockButton();
                                    savePreferences();

        };
        DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
        };

        // The dialog theme follows the light color, and the picker opens on the stored duration in
        // 24-hour form.
        TimePickerDialog timeDialog = new TimePickerDialog(this, getColorTheme(),
                onTimeSetListener, timerHour, timerMinute, true);

        timeDialog.setTitle(getString(R.string.light_off_timer));
        timeDialog.setMessage(getString(R.string.timer_fullscreen));
        timeDialog.setOnCancelListener(onCancelListener);
        timeDialog.show();
        // The buttons exist only after show, so their colors are set afterwards.
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getPositiveButtonColor());
        timeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getNegativeButtonColor());
    }

    /**
     * WHITE, or any color outside the five presets, uses the multicolor theme.
     */
    private int getColorTheme() {
        int style;
        if (currentColor == Colors.SALMON) {
            style = R.style.DialogThemeSalmon;
        } else if (currentColor == Colors.YELLOW) {
            style = R.style.DialogThemeYellow;
        } else if (currentColor == Colors.GREEN) {
            style = R.style.DialogThemeGreen;
        } else if (currentColor == Colors.PINK) {
            style = R.style.DialogThemePink;
        } else if (currentColor == Colors.BLUE) {
            style = R.style.DialogThemeBlue;
        } else {
            style = R.style.DialogThemeMulti;
        }
        return style;
    }

    private int getNegativeButtonColor() {
        return Colors.LIGHT_GREY;
    }

    /**
     * Pale or white lights get a darker accent for the confirm button; salmon, blue and any other
     * color use the light color itself.
     */
    private int getPositiveButtonColor() {
        int color;
        if (currentColor == Colors.WHITE) {
            color = Colors.DARK_GREEN;
        } else if (currentColor == Colors.YELLOW) {
            color = Colors.DARK_YELLOW;
        } else if (currentColor == Colors.GREEN) {
            color = Colors.DARK_GREEN;
        } else if (currentColor == Colors.PINK) {
            color = Colors.DARK_PINK;
        } else {
            color = currentColor;
        }
        return color;
    }

}
