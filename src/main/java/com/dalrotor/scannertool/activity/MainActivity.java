/*
 * Builds the three pages once in onCreate and adds all their views to one container. Pages are
 * switched by visibility alone, so each page keeps its state while hidden. currentPage is the only
 * record of which page is shown: showPage, onResume and onPause keep that page's becomeVisible and
 * becomeInVisible calls paired, and a tab tap also resumes the newly shown page. The static
 * isRunning and isActive flags expose this screen's lifecycle to other screens, and a CreatedAt
 * event on the EventBus finishes it.
 */
package com.dalrotor.scannertool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.model.event.CreatedAt;
import com.dalrotor.scannertool.page.MainBoostPage;
import com.dalrotor.scannertool.page.MainCleanPage;
import com.dalrotor.scannertool.page.base.BasePage;
import com.dalrotor.scannertool.log.RetentionReporter;
import com.dalrotor.scannertool.securitycard.MainSecurityCard;

import de.greenrobot.event.EventBus;

/**
 * The launcher screen: hosts the clean (0), boost (1) and security (2) pages with their tabs, and a button to
 * the settings. The page shown first is the "jump_target" extra, else HotDotHelper.getHotDotFeaturePageInfo().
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

    /**
     * The order matches pages, so tab i belongs to page i.
     */
    private static final int[] TAB_IDS = {R.id.tab_clean, R.id.tab_boost, R.id.tab_security};

    private BasePage[] pages;
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.activity_main);

        pages = new BasePage[]{new MainCleanPage(this, R.layout.layout_main_clean_page, false),
                new MainBoostPage(this, R.layout.layout_main_boost_page, false),
                new MainSecurityCard(this, R.layout.layout_main_security_card, true)};
        FrameLayout container = findViewById(FrameLayout.class, R.id.layout_page_container);
        for (BasePage page : pages) {
            container.addView(page.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The index must be 0 to 2, because showPage indexes pages and TAB_IDS without a check.
        showPage(getIntent().getIntExtra("jump_target", HotDotHelper.getHotDotFeaturePageInfo()));
        bindClicks(new int[]{R.id.btn_settings, R.id.tab_clean, R.id.tab_boost, R.id.tab_security}, this);
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the page of that index and hides the others.
     */
    private void showPage(int index) {
        // On the first call currentPage is 0 and that page may not be initialized yet, so
        // becomeInVisible is called only once didInit reports true.
        if (pages[currentPage].didInit()) {
            pages[currentPage].becomeInVisible();
        }
        currentPage = index;
        for (int i = 0; i < pages.length; i++) {
            // All pages stay in the container; only their visibility changes.
            pages[i].getView().setVisibility(i == index ? View.VISIBLE : View.GONE);
            findViewById(TextView.class, TAB_IDS[i]).setTextColor(getResources().getColor(i == index ? R.color.color_FF1565C0 : R.color.color_FF8A94A6));
        }
        pages[index].becomeVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RetentionReporter.reportActivity();
        isActive = true;
        // Paired with becomeInVisible in onPause, so the shown page becomes visible again when the
        // user returns from another screen.
        pages[currentPage].becomeVisible();
        pages[currentPage].pageOnResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        pages[currentPage].becomeInVisible();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The language was changed in the settings: this screen's texts are stale; the settings open a new one
     * when left.
     */
    public void onEventMainThread(CreatedAt event) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Tapping the current tab does nothing; a different tab is shown and then resumed,
            // just as onResume does for the current page.
            if (v.getId() == TAB_IDS[i] && i != currentPage) {
                showPage(i);
                pages[i].pageOnResume();
            }
        }
    }
}
