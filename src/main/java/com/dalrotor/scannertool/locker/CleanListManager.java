/*
 * Builds the list of cleanable items from MemoryCleaner and removes any item whose name is in
 * PreferenceManager.junkAppMap with the same count. What is left are entries that are new or whose
 * count has changed since they were recorded there.
 */
package com.dalrotor.scannertool.locker;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * manage clean list
 */
public class CleanListManager implements ApplicationEx.AppCloseListener{
    private static CleanListManager instance = null;
    private ApplicationEx app = ApplicationEx.getInstance();
    public static Set<ItemInfo> excludedApps = new HashSet<ItemInfo>();
    private List<ItemInfo> cleanList;

    public static CleanListManager getInstance() {
        if (instance == null) {
            synchronized (CleanListManager.class) {
                if (instance == null)
                    instance = new CleanListManager();
            }
        }
        return instance;
    }

    public List<ItemInfo> getCleanList() {
        // Every call rescans and stores the result in cleanList, and the caller gets that same
        // list.
        cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);

        // Walking backward means a removal does not shift the indices still to be visited. For
        // example, removing index 2 of [a, b, c] leaves indices 0 and 1 unchanged.
        for (int i = cleanList.size() - 1; i >= 0; i--) {
            ItemInfo item = cleanList.get(i);
            // An item stays if its stored count differs. For example, a stored count of 3 against
            // a fresh count of 5 keeps the item, while 3 against 3 drops it.
            if(PreferenceManager.junkAppMap.containsKey(item.name) && PreferenceManager.junkAppMap.get(item.name).count == item.count) {
                cleanList.remove(item);
            }
        }
        return cleanList;
    }

    @Override
    public void onAppClose() {

    }
}
