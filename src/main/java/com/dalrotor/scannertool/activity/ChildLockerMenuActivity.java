package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Menu of the app locker, opened with startActivityForResult. Its one entry, "Change password",
 * returns result 1, which ChildLockerActivity answers by opening the change-password view.
 */
public class ChildLockerMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView changePassword = showSimplePage("App lock", "Change password");
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });
    }
}
