/*
 * Groups two static calls whose bodies are empty, so loading or refreshing an ad leaves the screen
 * and its layout untouched; the private constructor prevents instances.
 */
package com.miritix.babirye;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which does not exist here: it shows no ad. The screens call it
 * where an ad would be loaded into their content ad layout and refreshed.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
