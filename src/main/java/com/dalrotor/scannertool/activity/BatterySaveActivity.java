package com.dalrotor.scannertool.activity;

import android.os.Bundle;

/**
 * Battery save screen. For now only a title and one line; the real screen comes later.
 */
public class BatterySaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSimplePage("Battery save", "Apps that drain the battery will be listed here.");
    }
}
