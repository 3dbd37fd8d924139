package com.quaviren.rezpectordev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view and title, shows Up only when a parent screen is
 * reachable, and hands the toolbar theme's colours to the screen once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Class to help determine whether the parent of a screen is reachable.
     */
    public static class ParentChecker {
        /**
         * Whether the activity names a parent screen to go Up to.
         *
         * @param activity Activity to check.
         * @param theme Name of the screens' theme family.
         * @return True if the activity is an AndromoActivity with a parent class name.
         */
        public boolean check(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Hands the toolbar theme's colours to the screen, now that the screen's onCreate has built its views.
     *
     * @param savedInstanceState Saved state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), getToolbarTextColor());
    }

    /**
     * Finishes the options menu that the screen inflated.
     *
     * @param inflater Inflater that the menu was inflated with.
     * @param menu Options menu.
     * @param keepIconColors False to tint the menu's icons (drawn black) with the toolbar's text colour.
     * @return True if the menu should be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors) {
            int color = getToolbarTextColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad whose loading was put off can be placed; screens place theirs through AdHelper.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up goes to the first parent screen.
     *
     * @return Intent for the parent screen, or null if there is none.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        return parents.length > 0 ? new Intent().setClassName(this, parents[0]) : null;
    }

    /**
     * Sets the title shown in the action bar.
     *
     * @param titleId String resource of the title.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Gets the text colour of the toolbar theme.
     *
     * @return Text colour, or -1 if the app's theme sets no toolbar theme.
     */
    private int getToolbarTextColor() {
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        return toolbarTheme != 0 ? ThemeAttributes.getTextColor(ThemeAttributes.loadStyle(this, toolbarTheme)) : -1;
    }

    /**
     * Sets the main content view.
     */
    protected abstract void setContentView();

    /**
     * Applies the toolbar colours to the screen's own views.
     *
     * @param backgroundColor Toolbar background colour, or -1 if none.
     * @param textColor Toolbar text colour, or -1 to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Whether the parent is reachable, so that Up is shown.
     *
     * @return True if parent is reachable, or false if not.
     */
    protected abstract boolean isParentReachable();

    /**
     * Gets the parent class names that this activity will navigate to.
     *
     * @return Parent class names.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the toolbar is enabled.
     *
     * @return Whether the toolbar is enabled.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen sets its own window colour.
     *
     * @return Whether to handle setting custom window color or not.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the screen is a detail screen rather than a top-level one.
     *
     * @return True if this is a detail-level activity.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Gets the screen's type name for analytics (this app sends none).
     *
     * @return Type name.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gets the screen's title for analytics (this app sends none).
     *
     * @return Title.
     */
    protected abstract String getActivityTitleForAnalytics();
}
