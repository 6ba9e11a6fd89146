/*
 * Common base for the app's activities. onCreate stores the application singleton and applies the
 * locale setting, and the helpers cover title display, typed view lookup, batch click binding and
 * the back-to-main exit. Subclasses call super.onCreate first, so app is set before they use it.
 * finishToMain combines the launching intent's "back_to_main" extra with MainActivity.isRunning to
 * decide whether the main screen must be started before this one finishes.
 */
package com.dalrotor.scannertool.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.util.AppConfig;

/**
 * Base of the app's screens: gives them the application, the page title, typed view lookup and
 * click binding.
 */
public class BaseActivity extends Activity {

    protected ApplicationEx app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ApplicationEx.getInstance();
        // The locale is updated before any subclass calls setContentView, since every subclass
        // inflates its layout after super.onCreate.
        AppConfig.updateLocaleIfNeed(this);
    }

    /**
     * Shows the title in the layout's title bar (R.id.tv_title). A layout without one gets the
     * text as the activity title instead.
     */
    public void setPageTitle(int titleRes) {
        View titleView = findViewById(R.id.tv_title);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * True when the screen was opened with "back_to_main" (from a notification or the toolbar),
     * so leaving it should lead to the main screen.
     */
    public boolean shouldBackToMain() {
        return getIntent().getBooleanExtra("back_to_main", false);
    }

    public <T extends View> T findViewById(Class<T> viewClass, int id) {
        // Class.cast throws ClassCastException if the view has another type; a missing id gives
        // null, which cast returns unchanged.
        return viewClass.cast(findViewById(id));
    }

    /**
     * Sets the same click listener on every view of ids that exists in the layout.
     */
    public void bindClicks(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Leaves the screen; opened with "back_to_main" while no main screen runs, opens the main screen first.
     */
    protected void finishToMain() {
        // If MainActivity is still alive, finishing alone returns to it, so a second main screen
        // is never started.
        if (shouldBackToMain() && !MainActivity.isRunning) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }
}
