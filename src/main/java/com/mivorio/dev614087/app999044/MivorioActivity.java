/*
 * Gives every section screen one lifecycle. onCreate lets the subclass set its layout, installs
 * the toolbar and the Up arrow when asked, and posts a deferred ad-load callback that runs after
 * the first layout pass. onPostCreate then reports the toolbar colours. Up is handled in
 * onOptionsItemSelected, which uses NavigationHelper to find the first loadable parent class from
 * the subclass's list and returns to it. Subclasses supply the layout, the flags and the strings
 * through the abstract methods.
 */
package com.mivorio.dev614087.app999044;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the section screens. onCreate calls the subclass's setContentView() hook, sets up the
 * toolbar (R.id.toolbar in the layout) when isToolbarEnabled(), and offers Up to the parent named
 * by getParentClassNamesArray() when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Must set the layout, and that layout must contain R.id.toolbar whenever isToolbarEnabled
     * returns true, because onCreate casts and installs that view right after this call.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Defaults to no Up arrow. A subclass that returns true should list a loadable class in
     * getParentClassNamesArray, since Up starts the class that NavigationHelper finds.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known: the swatch colour, or -1 for none, and the
     * toolbar's text colour, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
    }

    /**
     * Called after the screen is laid out, when ads may be (re)loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting to the decor view defers the call until after the current message, that is after
        // the first layout. The isFinishing check skips it when the screen was closed during
        // onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's views are in place only after its onCreate.
        if (isToolbarEnabled()) {
            // Reports no swatch and the theme's text colour, the only values this base class
            // passes.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int stringResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringResId);
        }
    }

    /**
     * Ignores inflater and addOwnItems and defers to the framework's onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, NavigationHelper.getParentClass(this));
            // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the parent in the task
            // and delivers onNewIntent to it instead of creating a copy. finish() then drops this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen for Up: the first class of getParentClassNamesArray() that exists.
     */
    public static class NavigationHelper {

        /**
         * True when any listed parent class can be loaded.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(MivorioActivity activity) {
            // Returns the first name that Class.forName can load, so the array is in priority
            // order; the result is null when none loads or the array is empty.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not part of this app; try the next one
                }
            }
            return null;
        }
    }
}
