/*
 * Base activity that lays out a subclass's content, makes the layout's toolbar the action bar and
 * reports the toolbar's colours. onCreate calls the subclass's setContentView and looks up
 * R.id.toolbar. When the toolbar is enabled and found, it shows the up arrow if isParentReachable
 * and captures the background and title colours in a Runnable that onPostCreate runs, so
 * onToolbarSwatchReady sees the finished views. A second Runnable, posted to the decor view, calls
 * onDelayedAdLoad after the first layout pass. Subclasses answer the abstract questions that steer
 * all this and may override the two hooks.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity. Subclasses supply their layout through setContentView() and, when
 * isToolbarEnabled(), the layout's toolbar becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to a parent activity.
     */
    public static class ParentResolver {

        /**
         * True when the manifest names a parent for the activity. The up arrow looks the same in
         * every navigation style.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // NavUtils reads the parent from the activity's manifest entry, so navigationStyle
            // never changes the answer.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Set in onCreate only when the toolbar is enabled and present; otherwise it stays null and
     * onPostCreate reports nothing.
     */
    private Runnable swatchReport;

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's background colour, or -1 when it has none, and its title colour,
     * after onCreate.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when the subclass says a parent is reachable.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                Drawable background = toolbar.getBackground();
                // Only a plain colour background yields a colour; a gradient, an image or no
                // background at all reports -1.
                final int backgroundColor = (background instanceof ColorDrawable) ?
                        ((ColorDrawable) background).getColor() : -1;
                // The title colour is read from the theme of the toolbar's own context, which can
                // differ from the activity's theme.
                final int titleTextColor = ThemeResolver.getTextColor(toolbar.getContext().getTheme());
                // Reported from onPostCreate, once the subclass's onCreate has built the rest of its
                // views and before a service connection can arrive.
                swatchReport = new Runnable() {
                    @Override
                    public void run() {
                        onToolbarSwatchReady(backgroundColor, titleTextColor);
                    }
                };
            }
        }
        // Ads load once the first layout has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when the toolbar was disabled or missing from the layout.
        if (swatchReport != null) {
            swatchReport.run();
        }
    }

    /**
     * Falls back to the activity title when no support action bar was set, for example when the
     * toolbar is disabled.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends a subclass's menu creation; addCommonItems is false when the subclass's menu is
     * complete.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once the first layout is done, for ads that wait for it.
     */
    public void onDelayedAdLoad() {
    }
}
