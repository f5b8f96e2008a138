package com.nortaria.timesheet.nortaria;

import android.graphics.Color;

/**
 * Colours: the seed colours of the default time types, and a lightness test that chooses black or
 * white text on a coloured background.
 */
public class ColorUtils {

    public static final int COLOR_DAY = Color.rgb(76, 175, 80);          // green
    public static final int COLOR_EVENING = Color.rgb(255, 152, 0);      // orange
    public static final int COLOR_NIGHT = Color.rgb(63, 81, 181);        // indigo
    public static final int COLOR_TRIP = Color.rgb(0, 188, 212);         // cyan
    public static final int COLOR_SICK = Color.rgb(244, 67, 54);         // red
    public static final int COLOR_VACATION = Color.rgb(33, 150, 243);    // blue
    public static final int COLOR_VACATION_WP = Color.rgb(156, 39, 176); // purple
    public static final int COLOR_HO = Color.rgb(255, 235, 59);          // yellow
    public static final int COLOR_DO = Color.rgb(158, 158, 158);         // grey

    /** True when black text reads better than white on this colour (perceived brightness). */
    public static boolean isLightColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255.0;
        return brightness >= 0.5;
    }
}
