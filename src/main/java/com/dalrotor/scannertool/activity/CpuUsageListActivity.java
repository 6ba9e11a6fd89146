package com.dalrotor.scannertool.activity;

import android.os.Bundle;

/**
 * CPU cooler screen. For now only a title and one line; the real screen comes later.
 */
public class CpuUsageListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimplePage("CPU cooler", "Apps heating up the CPU will be listed here.");
    }
}
