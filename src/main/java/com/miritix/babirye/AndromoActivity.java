/*
 * Runs each screen's life cycle through abstract hooks that the subclass fills in. onCreate sets
 * the content and then shows or hides the action bar, and onPostCreate reads the theme colours and
 * passes them to onToolbarSwatchReady. onStart posts onDelayedAdLoad, and onStop cancels that call
 * if it has not yet run. Up navigation and ParentChecker both rely on findParent, which resolves
 * the first listed name that loads as an Activity. The Handler and Runnable belong to each
 * instance, so a cancel only drops this screen's own pending call.
 */
package com.miritix.babirye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and action bar, hands the bar's colours to
 * the screen once it is built, posts the delayed ad load after each start, and navigates Up to
 * the screen's parent when it has one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, for Up navigation, exists in this app. */
    public static class ParentChecker {
        /**
         * @param activity  the screen, whose parents are its getParentClassNamesArray()
         * @param style     the look of the parent screen; this app has one, so it decides nothing
         * @return true when one of the parents is an activity class of this app
         */
        public boolean check(Activity activity, String style) {
            // The instanceof test comes first, so a screen built on another base class never
            // reaches the cast and gets false.
            return activity instanceof AndromoActivity
                    && findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * posted ad load runs there after onStart returns.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in onStop finds and drops exactly what
     * onStart posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Decides both whether the Up arrow shows and whether a home press navigates in
     * onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screens that Up navigation may lead to, the first found first. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen is created, with the action bar's colour and the colour drawn on it,
     * each -1 when the theme has none.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int crossSwatch);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Runs after each start, once the screen is shown; the ads are loaded here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The content comes first and the action bar is looked up only afterwards; it can still be
        // null, and then nothing is changed.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar enabled, the Up arrow follows isParentReachable; with it disabled,
            // the whole bar is hidden.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);
        // After the screen's own onCreate, so the views it adds there are in place.
        int swatch = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);
        // A value of 0 means toolbar_theme is unset, which gives crossSwatch -1; otherwise it is
        // the primary colour of a context wrapped in that theme.
        int crossSwatch = toolbarTheme != 0
                ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(swatch, crossSwatch);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting instead of calling directly lets onStart finish first; every start posts again,
        // so the hook runs once per start that lasts until the message is handled.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, so a load posted by a start that ends before the message
        // runs never fires on a stopped screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the creation of the options menu that the screen has inflated with inflater.
     *
     * @param addOwnItems   whether the base adds items of its own; it has none, so this adds none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The inflater and addOwnItems are ignored; the result is simply the framework's default
        // answer for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item with a reachable parent is handled here; every other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, findParent(getParentClassNamesArray()));
            // CLEAR_TOP brings an existing instance of the parent in the task to the front and
            // closes the screens above it, instead of stacking a new copy; finish then closes this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names in order and returns the first one that both loads and extends Activity; a
     * null array, an empty array or no match gives null. Example: for {"a.Missing",
     * "java.lang.String", X}, the first throws ClassNotFoundException and is skipped, and the
     * second loads but is not an Activity. X is returned if it is an activity class.
     */
    static Class<?> findParent(String[] classNames) {
        if (classNames != null) {
            for (String name : classNames) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent))
                        return parent;
                } catch (ClassNotFoundException e) {
                    // Not in this app; the next name is tried.
                }
            }
        }
        return null;
    }
}
