package com.quaviren.rezpectordev;

import android.content.Context;

/**
 * Text shown for a track when there is nothing better to say, e.g. in "Listening to ..." shares.
 */
final class TrackTextHelper {
    private TrackTextHelper() {
    }

    /**
     * Gets the resource of the default text: the app's name.
     *
     * @param context Context.
     * @return String resource id.
     */
    static int getDefaultTextRes(Context context) {
        return R.string.app_name;
    }

    /**
     * Gets the text of a resource that getDefaultTextRes gave.
     *
     * @param context Context.
     * @param textRes String resource id.
     * @return The text.
     */
    static String getText(Context context, int textRes) {
        return context.getString(textRes);
    }
}
