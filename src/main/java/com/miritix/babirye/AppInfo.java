/*
 * Two static lookups on the given context: the primary colour from its theme through ThemeUtils,
 * and the app_name string resource. No state is kept between calls.
 */
package com.miritix.babirye;

import android.content.Context;

/**
 * The app's own theme colour and name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, for share texts. The theme colour that the screens pass with it does not
     * change the name.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
