/*
 * Binds the clean button in doInit and, on init and on every refresh, shows the junk size
 * JunkPreScanManager last found; a click opens JunkCleanActivity.
 */
package com.dalrotor.scannertool.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.locker.JunkPreScanManager;
import com.dalrotor.scannertool.page.base.BasePage;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.ResourceUtil;

/**
 * The clean page of MainActivity: the junk size found by the pre-scan and a button to the junk clean screen.
 */
public class MainCleanPage extends BasePage implements View.OnClickListener {

    public MainCleanPage(Activity activity, int layoutId, boolean updateUI) {
        super(activity, layoutId, updateUI);
    }

    @Override
    protected void doInit() {
        bindClicks(new int[]{R.id.btn_main_clean}, this);
        refresh();
    }

    @Override
    protected void refresh() {
        // A size of 0 or less shows the main_clean_none text instead of a size.
        long size = JunkPreScanManager.getInstance().getLastPreScanJunkSize();
        // FileSizeUtil formats the size with the activity as context, and the result is put into
        // the notify_junk_pre_scan format string.
        findViewById(TextView.class, R.id.tv_main_clean_state).setText(size > 0
                ? String.format(ResourceUtil.getString(R.string.notify_junk_pre_scan),
                FileSizeUtil.formatFileSize(activityRef.get(), size, true))
                : ResourceUtil.getString(R.string.main_clean_none));
    }

    @Override
    public void onClick(View v) {
        activityRef.get().startActivity(new Intent(activityRef.get(), JunkCleanActivity.class));
    }
}
