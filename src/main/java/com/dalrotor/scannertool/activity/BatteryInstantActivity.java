package com.dalrotor.scannertool.activity;

import android.os.Bundle;

/**
 * Battery use screen. For now only a title and one line; the real screen comes later.
 */
public class BatteryInstantActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimplePage("Battery use", "Apps using the battery right now will be listed here.");
    }
}
