/*
 * Runs a junk scan over the cache, external cache and temp sections, and the headline size follows
 * the scan's progress. The listener callbacks read the total size and post it with runOnUiThread
 * before touching any view. startScan retries until the scan manager accepts the scan, and
 * onDestroy cancels any pending retry. A clean runs on a background task, then records the clean
 * time, resets the junk hot dot and the pre-scan size, and shows the freed size.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.View;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.locker.JunkPreScanManager;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;

/**
 * Junk clean screen: scans the app-visible cache and temporary files, shows their size, deletes
 * them on the user's tap and shows what was freed.
 */
public class JunkCleanActivity extends ToolPageActivity implements JunkScanManagerListener {

    /**
     * True from onCreate to onDestroy; the junk pre-scan is skipped while the screen is open.
     */
    public static boolean isRunning;

    /**
     * The sections this screen scans and later cleans.
     */
    private static final int SCAN_FLAG = JunkScanManager.SECTION_CACHE | JunkScanManager.SECTION_EXTERNAL_CACHE
            | JunkScanManager.SECTION_TEMP;

    /**
     * The same instance serves the scan, the size queries and cleanJunk.
     */
    private JunkScanManager junkScanManager;

    // A scan already running (the pre-scan) refuses a new one: retried every 500 ms.
    private final Runnable startScan = new Runnable() {
        @Override
        public void run() {
            // Each retry is scheduled on the UI thread and removed in onDestroy, so the retries
            // stop with the screen.
            if (!junkScanManager.startPreload(SCAN_FLAG, JunkCleanActivity.this)) {
                TaskScheduler.scheduleTaskOnUiThread(500L, startScan);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        initPage(R.string.junk_clean_page, R.string.clean, false);
        // This screen has no app list; the headline carries the size instead.
        listView.setVisibility(View.GONE);
        junkScanManager = JunkScanManager.getInstance(this);
        // Shows 0 until the first data update arrives.
        showSize(0);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean();
            }
        });
        // Runs directly in onCreate; if the scan is refused, the retry is scheduled.
        startScan.run();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        // Drops a pending retry so that startScan does not run against a destroyed screen.
        TaskScheduler.removeScheduledTask(startScan);
        super.onDestroy();
    }

    private void showSize(long size) {
        headline.setText(FileSizeUtil.formatFileSize(this, size, true));
    }

    private void clean() {
        action.setEnabled(false);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // cleanJunk runs off the UI thread, and its return value is the freed size shown
                // below.
                final long freed = junkScanManager.cleanJunk();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceManager.setLong("last_junk_clean", System.currentTimeMillis());
                        HotDotHelper.resetHotDotInfo(1);
                        // The pre-scan's size is stale now; a kept size would stop later pre-scans.
                        JunkPreScanManager.getInstance().setPreScanDataSize(0);
                        showSize(freed);
                        summary.setText(R.string.junk_cleaned);
                    }
                });
            }
        });
    }

    @Override
    public void onScanStart(int flag) {
    }

    @Override
    public void onSucScanOnePath(int flag, String path) {
    }

    @Override
    public void onJunkDataUpdate(int flag, int groupSize) {
        // The size is read on the callback's thread and shown on the UI thread.
        final long size = junkScanManager.getTotalJunkSize();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSize(size);
            }
        });
    }

    @Override
    public void onScanSectionEnd(int flag, int groupSize) {
    }

    @Override
    public void onScanEnd(int flag) {
        final long size = junkScanManager.getTotalJunkSize();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSize(size);
                // Clean is enabled only when junk was found; for example, a 0 size shows the none
                // text and keeps the button disabled.
                summary.setText(size > 0 ? R.string.junk_found : R.string.junk_none);
                action.setEnabled(size > 0);
            }
        });
    }

    @Override
    public void onScanInterrupted(int flag) {
        // An interrupted scan is finished like a complete one, using the size found so far.
        onScanEnd(flag);
    }
}
