package com.quaviren.rezpectordev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: this app shows no ad, so the ad layout is left empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /**
     * Places a content ad into the given layout; the stand-in shows none.
     *
     * @param activity Activity showing the ad.
     * @param layout Layout that would hold the ad.
     */
    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Called when an activity with ads is restarted; the stand-in has nothing to reload.
     */
    static void onActivityRestart() {
    }
}
