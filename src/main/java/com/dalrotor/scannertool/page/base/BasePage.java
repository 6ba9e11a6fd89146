/*
 * Inflates its layout, with no parent, on the first getView and keeps that view. Setup runs once,
 * guarded by the initialized flag, and refresh runs on each pageOnResume only after that.
 * Subclasses override doInit for one-time setup and refresh for repeated updates. The activity is
 * held weakly, so anything that needs it must run while the activity is alive.
 */
package com.dalrotor.scannertool.page.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A page shown inside an activity: its view is inflated from a layout on the first getView(), and
 * its content is set up once by doInit(), on the first becomeVisible() or, when the page was made
 * with updateUI true, as soon as its view is taken.
 */
public class BasePage {

    /**
     * Weak so a page kept past its activity does not hold the activity in memory; get() returns
     * null once the activity is collected.
     */
    protected WeakReference<Activity> activityRef;
    private final int layoutId;
    private final boolean updateUI;
    private View rootView;
    /**
     * Once true it stays true; no path resets it.
     */
    private boolean initialized;

    public BasePage(Activity activity, int layoutId, boolean updateUI) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutId = layoutId;
        this.updateUI = updateUI;
    }

    /**
     * Sets up the page's content; called once. Subclasses do their work here.
     */
    protected void doInit() {
    }

    public boolean didInit() {
        return initialized;
    }

    private void initIfNeeded() {
        if (!initialized) {
            // Set before doInit, which itself looks views up through getView().
            initialized = true;
            doInit();
        }
    }

    public View getView() {
        if (rootView == null) {
            // Inflated with a null parent, so the layout_* attributes of the XML root are not
            // applied.
            rootView = LayoutInflater.from(activityRef.get()).inflate(layoutId, null);
        }
        // With updateUI false, setup waits for becomeVisible.
        if (updateUI) {
            initIfNeeded();
        }
        return rootView;
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    public <T extends View> T findViewById(Class<T> viewClass, int id) {
        // Class.cast throws ClassCastException for a view of another type and passes null through,
        // so an id that is not found gives null.
        return viewClass.cast(findViewById(id));
    }

    /**
     * Sets the same click listener on every view of ids that exists in the page.
     */
    public void bindClicks(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            View view = findViewById(id);
            // Ids that are not in the layout are skipped instead of failing.
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public void becomeVisible() {
        getView();
        initIfNeeded();
    }

    public void becomeInVisible() {
    }

    /**
     * Called from the hosting activity's onResume; a page that is set up refreshes its content.
     */
    public void pageOnResume() {
        if (didInit()) {
            refresh();
        }
    }

    /**
     * Shows the page's current state again; called on each resume once the page is set up.
     */
    protected void refresh() {
    }
}
