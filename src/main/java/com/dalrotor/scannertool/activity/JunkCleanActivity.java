package com.dalrotor.scannertool.activity;

import android.os.Bundle;

/**
 * Junk clean screen. For now only a title and one line; the real screen comes later.
 */
public class JunkCleanActivity extends BaseActivity {

    /**
     * True from onCreate to onDestroy; the junk pre-scan is skipped while the screen is open.
     */
    public static boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        showSimplePage("Junk clean", "Junk files found on the phone will be listed here.");
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
