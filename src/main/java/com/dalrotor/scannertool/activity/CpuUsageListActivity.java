/*
 * Decides which temperature to show, loads the top CPU-using apps on a background task, and stops
 * every listed app through MemoryCleaner when the action button is tapped. getTopCpuApps reduces
 * ProcessUtil's sample to installed, unprotected packages, each listed once. When cleaning ends,
 * the time and the shown temperature are stored through PreferenceManager and the list is emptied.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.View;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.data.apps.ProtectedAppList;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.pojo.AppInfo;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.ProcessUtil;
import com.dalrotor.scannertool.util.TemperatureUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * CPU cooler screen: shows the temperature ("org_temperature" extra, else the battery's), lists the
 * apps using the most CPU and stops them on the user's tap.
 */
public class CpuUsageListActivity extends ToolPageActivity implements MemoryCleaner.MemoryCleanCallback {

    /**
     * The degrees shown in the headline and stored after cooling; 0 or less means there is no
     * reading.
     */
    private int temperature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPage(R.string.cooler_page, R.string.cooler_action, false);
        temperature = getIntent().getIntExtra("org_temperature", 0);
        // A missing or non-positive extra falls back to the device reading, and if that is also 0
        // or less the headline is hidden. For example, extra 0 with a reading of 41 shows 41,
        // while both at 0 hide the headline.
        if (temperature <= 0) {
            temperature = TemperatureUtil.getDeviceTemperature(this);
        }
        if (temperature > 0) {
            headline.setText(getString(R.string.cooler_temperature, temperature));
        } else {
            headline.setVisibility(View.GONE);
        }
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.setEnabled(false);
                // There are no check boxes here, so every listed app is stopped; a copy is passed
                // because onCleanFinish clears apps.
                MemoryCleaner.getInstance().doMemoryClean(CpuUsageListActivity.this, new ArrayList<ItemInfo>(apps), 100L);
            }
        });
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemInfo> topApps = getTopCpuApps();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apps.addAll(topApps);
                        adapter.notifyDataSetChanged();
                        summary.setText(getString(R.string.cooler_found, apps.size()));
                        action.setEnabled(true);
                    }
                });
            }
        });
    }

    /** Installed, unprotected apps from top, once each (count = CPU percent). */
    private static ArrayList<ItemInfo> getTopCpuApps() {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        Set<String> seen = new HashSet<String>();
        // ProcessUtil's entries reuse AppInfo: appName holds the package, and versionCode holds
        // the CPU percent that is copied into count.
        for (AppInfo info : ProcessUtil.getRealTimeCpuUsageList(15, true)) {
            String pkg = info.appName;
            // seen.add is checked last, so a protected or uninstalled package is never recorded
            // and any later entry for an already-listed package is dropped. A null name from
            // getNameByPackage is taken to mean the package is not installed.
            if (ProtectedAppList.packages.contains(pkg) || IconUtils.getNameByPackage(pkg, false) == null || !seen.add(pkg)) {
                continue;
            }
            ItemInfo item = new ItemInfo();
            item.name = pkg;
            item.count = info.versionCode;
            list.add(item);
        }
        return list;
    }

    @Override
    public void onCleanFinish() {
        // The time first: getKeepTemperature drops a kept temperature whose cooling is 30 min old.
        PreferenceManager.setLong("last_cooler_time", System.currentTimeMillis());
        PreferenceManager.setKeepTemperature(temperature);
        // The summary counts the stopped apps before the list is cleared.
        summary.setText(getString(R.string.cooler_done, apps.size()));
        apps.clear();
        adapter.notifyDataSetChanged();
    }
}
