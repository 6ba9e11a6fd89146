package com.dalrotor.scannertool.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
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
     * Content of the screens that are not built yet: a title and one line of text, made in code.
     * Returns the line so a screen can make it clickable.
     */
    protected TextView showSimplePage(String title, String line) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(titleView);

        TextView lineView = new TextView(this);
        lineView.setText(line);
        lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lineView.setPadding(0, padding, 0, padding);
        layout.addView(lineView);

        setContentView(layout);
        setTitle(title);
        return lineView;
    }
}
