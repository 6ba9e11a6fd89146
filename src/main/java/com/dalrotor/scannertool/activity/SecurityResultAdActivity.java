package com.dalrotor.scannertool.activity;

import android.os.Bundle;

/**
 * Scan result screen. For now only a title and one line; the real screen comes later.
 */
public class SecurityResultAdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimplePage("Scan result", "No threats found. Your phone is safe.");
    }
}
