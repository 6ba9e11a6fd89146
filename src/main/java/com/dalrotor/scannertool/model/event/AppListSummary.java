/*
 * Event that sums a list of TimedEntry items into two totals.
 */
package com.dalrotor.scannertool.model.event;

import com.dalrotor.scannertool.model.pojo.TimedEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AppListSummary {
    public ArrayList<TimedEntry> apps = new ArrayList<>();
    public long totalSize;
    public long totalCount;

    public AppListSummary(ArrayList<TimedEntry> apps) {

        //持有数据的一份拷贝
        if(apps != null && !apps.isEmpty()){
            // A new list of equal size receives the references, so later changes to the caller's
            // list leave apps alone, though the entries themselves are shared.
            ArrayList<TimedEntry> timedEntries = new ArrayList<TimedEntry>(Arrays.asList(new TimedEntry[apps.size()]));
            Collections.copy(timedEntries, apps);
            this.apps = timedEntries;
        }

        totalSize = 0;
        totalCount = 0;
        for(TimedEntry timedEntry : this.apps){
            // Example: entries (start 2, end 10) and (start 3, end 20) give totalCount 5 and
            // totalSize 30. A null or empty input leaves both totals at zero.
            totalCount += timedEntry.start;
            totalSize += timedEntry.end;
        }
    }
}
