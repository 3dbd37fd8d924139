package com.quaviren.rezpectordev;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme, e.g. the toolbar theme that the music controls are painted like.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * Resolves a theme attribute that refers to a resource.
     *
     * @param context Context whose theme is read.
     * @param attr Attribute, e.g. R.attr.toolbar_theme.
     * @return The resource id, or 0 if the theme does not set the attribute.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Gets a context themed with the given style.
     *
     * @param context Base context.
     * @param styleResId Style, e.g. the toolbar theme.
     * @return Themed context.
     */
    static Context loadStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * Gets the primary text colour of a themed context.
     *
     * @param context Themed context.
     * @return Text colour.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Gets the colour of secondary icons (the secondary text colour) of a themed context.
     *
     * @param context Themed context.
     * @param defaultColor Colour used when the theme has none.
     * @return Icon colour.
     */
    static int getIconColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Resolves a colour attribute of the context's theme.
     *
     * @param context Context whose theme is read.
     * @param attr Attribute, e.g. R.attr.colorPrimary.
     * @return The colour, or 0 if the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
