package com.pelriza.babylight;

import android.content.Context;

import java.util.Random;

public class Utils {

    private static final Random random = new Random();

    /**
     * Random number between min and max, both included
     */
    public static int randomBetween(int min, int max) {
        // max must not be below min, or nextInt throws. Example: randomBetween(1, 3) gives 1, 2 or
        // 3.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Convert dp to pixels with the display density
     */
    public static float convertDpToPixel(float dp, Context context) {
        // Example: 8 dp at density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
