/*
 * Base for the tool screens. A subclass's onCreate calls initPage once before touching any of the
 * protected views, then fills apps and calls adapter.notifyDataSetChanged. apps is the adapter's
 * backing list, so it is changed only on the UI thread, as the subclasses do through
 * runOnUiThread. The empty onCleanStart and onClean supply the MemoryCleaner callbacks that
 * subclasses implementing MemoryCleaner.MemoryCleanCallback do not override.
 */
package com.dalrotor.scannertool.activity;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import java.util.ArrayList;

/**
 * Layout shared by the junk clean, battery save, CPU cooler and real-time battery screens: a
 * headline figure, a status line, a list of apps and an action button.
 */
abstract class ToolPageActivity extends BaseActivity {
    /**
     * The adapter's backing list, kept as the same instance for the screen's whole life.
     */
    protected final ArrayList<ItemInfo> apps = new ArrayList<ItemInfo>();
    protected AppRowAdapter adapter;
    protected ListView listView;
    protected TextView headline;
    protected TextView summary;
    protected Button action;

    /** actionRes 0: no action button. */
    protected void initPage(int titleRes, int actionRes, boolean checkable) {
        setContentView(R.layout.activity_tool_list);
        setPageTitle(titleRes);
        headline = findViewById(TextView.class, R.id.tv_headline);
        summary = findViewById(TextView.class, R.id.tv_summary);
        // The scanning text stays until a subclass has results.
        summary.setText(R.string.scanning);
        action = findViewById(Button.class, R.id.btn_action);
        if (actionRes == 0) {
            action.setVisibility(android.view.View.GONE);
        } else {
            action.setText(actionRes);
        }
        // checkable chooses the row format, size with a check box or percent, in AppRowAdapter.
        adapter = new AppRowAdapter(this, apps, checkable);
        listView = findViewById(ListView.class, R.id.lv_apps);
        listView.setAdapter(adapter);
    }

    /** MemoryCleaner's start and per-app calls, for the screens that stop apps: they only act on the finish. */
    public void onCleanStart() {
    }

    public void onClean(String pkg, long size) {
    }

    /** Opened from a notice or the toolbar ("back_to_main"), back leads to the main screen. */
    @Override
    public void onBackPressed() {
        finishToMain();
    }
}
