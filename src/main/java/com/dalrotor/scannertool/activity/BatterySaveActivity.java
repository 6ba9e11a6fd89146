/*
 * Loads the battery drain list on a background task and marks each app checked unless the user
 * kept it. When the action button is tapped, the checked apps are stopped through MemoryCleaner.
 * CleanListManager.excludedApps is static shared state: every load and every tap first removes all
 * entries for the package, then re-adds the item only if it is unchecked, so a kept app has
 * exactly one entry there. onCleanFinish records the time under "last_battery_save" and removes
 * the stopped apps from the list.
 */
package com.dalrotor.scannertool.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.CleanListManager;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.task.TaskScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Battery save screen: lists the apps draining the battery, lets the user keep some running (a tap
 * on a row; kept apps are CleanListManager.excludedApps) and stops the rest.
 */
public class BatterySaveActivity extends ToolPageActivity implements MemoryCleaner.MemoryCleanCallback {

    /**
     * Collects the apps sent to MemoryCleaner; onCleanFinish removes them from apps and reports
     * how many there were.
     */
    private final ArrayList<ItemInfo> stopList = new ArrayList<ItemInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPage(R.string.battery_save_page, R.string.battery_save_action, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping a checked row unchecks it, removes any stale entry for its
                // package, and adds the item as kept. Tapped again, the row becomes checked and
                // its entry is only removed.
                ItemInfo item = apps.get(position);
                item.checked = !item.checked;
                removeExcluded(item.name);
                if (!item.checked) {
                    CleanListManager.excludedApps.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        });
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first, so a second tap cannot send the apps again while the clean runs.
                action.setEnabled(false);
                for (ItemInfo item : apps) {
                    if (item.checked) {
                        stopList.add(item);
                    }
                }
                // A copy is passed, so the cleaner's list is separate from stopList, which
                // onCleanFinish still reads.
                MemoryCleaner.getInstance().doMemoryClean(BatterySaveActivity.this, new ArrayList<ItemInfo>(stopList), 100L);
            }
        });
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // getCleanList runs off the UI thread; showApps touches views, so it is posted
                // back with runOnUiThread.
                final List<ItemInfo> cleanList = CleanListManager.getInstance().getCleanList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showApps(cleanList);
                    }
                });
            }
        });
    }

    private void showApps(List<ItemInfo> cleanList) {
        // An app the user kept running before stays kept.
        for (ItemInfo item : cleanList) {
            // removeExcluded both tests for and drops the old entry; an unchecked item is then
            // re-added, so excludedApps ends up holding this list's instances.
            item.checked = !removeExcluded(item.name);
            if (!item.checked) {
                CleanListManager.excludedApps.add(item);
            }
        }
        apps.addAll(cleanList);
        adapter.notifyDataSetChanged();
        headline.setText(String.valueOf(apps.size()));
        summary.setText(getString(R.string.battery_save_found, apps.size()));
        // The button is enabled only when at least one app is listed.
        action.setEnabled(!apps.isEmpty());
    }

    /** Removes the package from the kept apps; true when it was there. */
    private boolean removeExcluded(String packageName) {
        boolean removed = false;
        // Iterator.remove lets every matching entry go without a ConcurrentModificationException,
        // so duplicates of a package are all removed.
        for (Iterator<ItemInfo> it = CleanListManager.excludedApps.iterator(); it.hasNext(); ) {
            if (it.next().name.equals(packageName)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public void onCleanFinish() {
        PreferenceManager.setLong("last_battery_save", System.currentTimeMillis());
        // stopList holds the same instances as apps, so each stopped app leaves the list.
        apps.removeAll(stopList);
        adapter.notifyDataSetChanged();
        headline.setText(String.valueOf(stopList.size()));
        summary.setText(getString(R.string.battery_save_done, stopList.size()));
    }
}
