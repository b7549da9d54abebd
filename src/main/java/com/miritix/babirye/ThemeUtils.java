/*
 * Each helper asks the context's current theme, so the answer depends on which context is passed;
 * getThemeContext gives a context whose theme has a given style on top, and the other helpers can
 * then read from it. The colour helpers use 0 for an unset attribute, so a colour that is truly 0
 * looks the same as one that is missing.
 */
package com.miritix.babirye;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values and colours from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int getThemeAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to their end; an attribute set to a
        // literal value rather than a resource gives a resourceId of 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme style laid over its own theme. */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, the colour drawn on its background. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour when the theme has none. */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // A secondary colour that resolves to 0 counts as unset, and the caller's primary colour
        // is used instead.
        return color != 0 ? color : primaryColor;
    }

    /** The colour of a theme attribute (the default colour of a colour list), or 0. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // For a colour state list, getColor gives its default colour; recycle in finally
            // returns the TypedArray even when getColor throws.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
