/*
 * Reads the screen's size class, its width and theme values from a Context. resolveTheme and
 * getColorData go as a pair: the second reads the array the first obtains and then recycles it.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen size helpers.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True on screens of the large size class and above.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so LARGE and XLARGE pass while SMALL, NORMAL and
        // UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource a theme attribute of the context's theme names, 0 when it names none.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the end, and a value that resolves to no resource, such as a
        // literal colour, also gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of the theme style.
     */
    public static TypedArray resolveTheme(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
    }

    public static int getColorData(TypedArray colors) {
        // Black when index 0 is unset. The array is recycled here, so each array goes through this
        // method only once and is not read afterwards.
        int color = colors.getColor(0, Color.BLACK);
        colors.recycle();
        return color;
    }
}
