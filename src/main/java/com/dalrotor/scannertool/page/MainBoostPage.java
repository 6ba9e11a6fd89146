/*
 * Binds the boost button once in doInit and works out the used-memory percent on init and on every
 * refresh; a click opens ShortcutActivity from the page's activity.
 */
package com.dalrotor.scannertool.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.page.base.BasePage;
import com.dalrotor.scannertool.util.MemoryUtil;
import com.dalrotor.scannertool.util.ResourceUtil;

/**
 * The boost page of MainActivity: the share of memory in use and a button to the boost screen.
 */
public class MainBoostPage extends BasePage implements View.OnClickListener {

    public MainBoostPage(Activity activity, int layoutId, boolean updateUI) {
        super(activity, layoutId, updateUI);
    }

    @Override
    protected void doInit() {
        bindClicks(new int[]{R.id.btn_main_boost}, this);
        refresh();
    }

    @Override
    protected void refresh() {
        long total = MemoryUtil.total();
        // Rounded down: with total 4,000,000 and 1,000,000 available, (3,000,000 * 100) /
        // 4,000,000 = 75. Multiplying before dividing keeps precision, and a total of 0 shows 0
        // instead of dividing by zero.
        int percent = total > 0 ? (int) ((total - MemoryUtil.available()) * 100 / total) : 0;
        findViewById(TextView.class, R.id.tv_main_boost_state).setText(
                String.format(ResourceUtil.getString(R.string.main_memory_used), percent));
    }

    @Override
    public void onClick(View v) {
        // Both the intent and the start use the activity held in the page's weak reference.
        activityRef.get().startActivity(new Intent(activityRef.get(), ShortcutActivity.class));
    }
}
