package com.pelriza.babylight;

/**
 * Colors of the light and of the buttons
 */
public class Colors {

    /* Light colors */
    public static final int SALMON = 0xFFFA8072;
    /**
     * The color button steps salmon, yellow, green, pink, blue, white, then salmon again, as
     * MainActivityTest checks.
     */
    public static final int YELLOW = 0xFFFFE082;
    public static final int GREEN = 0xFFA5D6A7;
    public static final int PINK = 0xFFF8BBD0;
    public static final int BLUE = 0xFF64B5F6;
    // Rainbow setting: the light cycles through the other colors
    public static final int WHITE = 0xFFFFFFFF;

    /* Icons and dialog buttons */
    public static final int GREY = 0xFF616161;
    public static final int LIGHT_GREY = 0xFF9E9E9E;
    /**
     * Dark yellow colors the picker's positive button under a yellow light.
     */
    public static final int DARK_GREEN = 0xFF388E3C;
    public static final int DARK_YELLOW = 0xFFF9A825;
    public static final int DARK_PINK = 0xFFD81B60;
}
