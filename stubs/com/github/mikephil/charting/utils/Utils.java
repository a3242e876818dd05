// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.Utils (library not served here): dp conversion and number formatting.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

public abstract class Utils {
    private static DisplayMetrics mMetrics;

    public static void init(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
    }

    /** dp to pixels; unchanged before init. */
    public static float convertDpToPixel(float dp) {
        if (mMetrics == null) return dp;
        return dp * mMetrics.density;
    }

    /** The number rounded to digitCount decimals, with thousands grouped when asked. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.getDefault(), separateThousands ? "%,." + digitCount + "f" : "%." + digitCount + "f", number);
    }
}
