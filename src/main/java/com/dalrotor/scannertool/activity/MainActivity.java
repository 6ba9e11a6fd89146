package com.dalrotor.scannertool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.log.RetentionReporter;
import com.dalrotor.scannertool.securitycard.MainSecurityCard;

/**
 * The launcher screen: hosts the security page (MainSecurityCard) and a button to the settings.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True from onCreate to onDestroy; screens left with "back_to_main" open the main screen only
     * when it is not running.
     */
    public static boolean isRunning;

    /**
     * True while the screen is in front (resumed); no hot dot is recorded then.
     */
    public static boolean isActive;

    private MainSecurityCard securityPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.activity_main);

        securityPage = new MainSecurityCard(this, R.layout.layout_main_security_card, true);
        findViewById(FrameLayout.class, R.id.layout_page_container).addView(securityPage.getView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindClicks(new int[]{R.id.btn_settings}, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RetentionReporter.reportActivity();
        isActive = true;
        securityPage.becomeVisible();
        securityPage.pageOnResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        securityPage.becomeInVisible();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }
}
