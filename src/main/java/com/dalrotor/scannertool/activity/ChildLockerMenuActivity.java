/*
 * Shows the locker's menu and reports the user's choice through the activity result. Tapping the
 * change-password entry sets result code 1 and closes the screen; leaving any other way gives the
 * caller the default canceled result.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.View;

import com.dalrotor.scannertool.R;

/**
 * Menu of the app locker, opened with startActivityForResult. Its one entry, "Change password",
 * returns result 1, which ChildLockerActivity answers by opening the change-password view.
 */
public class ChildLockerMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        setPageTitle(R.string.page_app_locker);
        findViewById(R.id.tv_menu_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so that it reaches the caller.
                setResult(1);
                finish();
            }
        });
    }
}
