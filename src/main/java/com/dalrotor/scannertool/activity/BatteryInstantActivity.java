/*
 * Shows live per-app battery use. The stats run only between onStart and onStop, and onStop undoes
 * the EventBus registration and the stats start in reverse order. Each RequestHolder delivered on
 * the main thread replaces the whole list.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;

import com.batterystats.model.RealTimeStatsData;
import com.batterystats.model.RealTimeStatsItem;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.BatteryInstantManager;
import com.dalrotor.scannertool.model.event.RequestHolder;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import de.greenrobot.event.EventBus;

/**
 * Real-time battery screen: while shown, the battery stats run and each sample lists the apps
 * with their share of recent use.
 */
public class BatteryInstantActivity extends ToolPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Action resource 0 hides the button, and the rows are not checkable, so each count shows
        // as a percent.
        initPage(R.string.battery_instant_page, 0, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        BatteryInstantManager.getInstance().startRealTimeStats(this);
    }

    @Override
    protected void onStop() {
        // Stats are stopped before the bus registration is dropped, the reverse of onStart.
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Rebuilds apps from scratch on every sample. For example, a sample of 3 items sets the
     * headline to 3 and the found text to 3, and an empty sample shows the none text.
     */
    public void onEventMainThread(RequestHolder holder) {
        apps.clear();
        for (RealTimeStatsItem statsItem : ((RealTimeStatsData) holder.request).items) {
            ItemInfo item = new ItemInfo();
            item.name = statsItem.name;
            item.count = statsItem.value;
            apps.add(item);
        }
        adapter.notifyDataSetChanged();
        headline.setText(String.valueOf(apps.size()));
        if (apps.isEmpty()) {
            summary.setText(R.string.battery_instant_none);
        } else {
            summary.setText(getString(R.string.battery_instant_found, apps.size()));
        }
    }
}
