/*
 * init builds an ordered list of ScanAction objects for a scan type, and the pipeline steps
 * through them with a cursor, current, that starts at -1. Each runNextAction moves the cursor and
 * hands the action to TaskScheduler's single worker, so actions never overlap. The pipeline never
 * advances on its own; runNextAction must be called again after each finish. For a type-16 scan,
 * the virus action reports through SingleAppListener, which filters its results before they reach
 * the real listener.
 */
package com.dalrotor.scannertool.scan.action;

import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.task.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the scan actions of one scan type, one at a time: start() runs the first, and the screen
 * calls runNextAction() when it has handled the finish of the current one.
 *
 * Scan types: 1 Wi-Fi (the four Wi-Fi checks), 4 virus, 32 malware, 16 one newly installed app
 * (the virus check, reporting only that app's problems); any other value is the full scan (Wi-Fi
 * checks, then the virus check).
 */
public class ScanPipeline {
    private final ScanAction.ScanListener listener;
    private final int scanType;
    private final ArrayList<ScanAction> actions = new ArrayList<ScanAction>();
    /**
     * Index of the action last handed to the worker: -1 before start, and never past
     * actions.size() - 1.
     */
    private volatile int current = -1;
    private volatile boolean cancelled;
    private String singleAppPackage;

    public ScanPipeline(ScanAction.ScanListener listener, int scanType) {
        this.listener = listener;
        this.scanType = scanType;
    }

    /**
     * The package a type-16 scan reports on; set before init().
     */
    public void setSingleAppInfo(String packageName) {
        this.singleAppPackage = packageName;
    }

    /**
     * Must run before start, because it clears the list and resets the cursor; start without init
     * runs nothing.
     */
    public void init() {
        actions.clear();
        current = -1;
        // Types 4, 16 and 32 skip the Wi-Fi checks, and type 1 skips the virus check below, so
        // every other type gets all five actions.
        boolean virusOnly = scanType == 4 || scanType == 16 || scanType == 32;
        if (!virusOnly) {
            actions.add(new WifiSecurityScanAction(ScanActionType.ACTION_WIFI_ENCRYPT, listener));
            actions.add(new WifiSecurityScanAction(ScanActionType.ACTION_DNS_SAFE, listener));
            actions.add(new WifiSecurityScanAction(ScanActionType.ACTION_ARP_SAFE, listener));
            actions.add(new WifiSecurityScanAction(ScanActionType.ACTION_SSL_SAFE, listener));
        }
        if (scanType != 1) {
            // The virus check reports what TypeUtil.typeMatch gives for the scan type.
            ScanAction.ScanListener virusListener = scanType == 16 ? new SingleAppListener() : listener;
            actions.add(new VirusSecurityScanAction(virusListener, scanType));
        }
    }

    public void start() {
        runNextAction();
    }

    /**
     * Runs the next action on the background worker; does nothing after the last one or once
     * cancelled.
     */
    public void runNextAction() {
        // Checked before the increment, so once the last action is running, further calls leave
        // current unchanged.
        if (cancelled || current + 1 >= actions.size()) {
            return;
        }
        current++;
        TaskScheduler.run(actions.get(current));
    }

    public boolean isLastAction() {
        // True from the moment the last action is handed off, and also before start when the list
        // is empty (-1 >= -1).
        return current >= actions.size() - 1;
    }

    /**
     * Share of the actions (0 to 100) that are done once the running one ends; 0 before start.
     */
    public int getPercentage() {
        // An empty list counts as complete, which avoids dividing by zero.
        if (actions.isEmpty()) {
            return 100;
        }
        // Example: five actions with the second one running (current 1) give 2 * 100 / 5 = 40.
        // Integer division rounds down, so three actions give 33 after the first.
        return (current + 1) * 100 / actions.size();
    }

    public void cancel() {
        cancelled = true;
        // Each action's own flag is set too, so reports already posted to the UI thread are
        // dropped by ScanAction.
        for (ScanAction action : actions) {
            action.cancelled.set(true);
        }
    }

    /**
     * Passes everything on, keeping only the chosen package's problems in a finished or failed
     * virus result.
     */
    private class SingleAppListener implements ScanAction.ScanListener {
        @Override
        public void onScanActionStart(ScanResultItem item) {
            listener.onScanActionStart(item);
        }

        @Override
        public void onScanActionUpdated(ScanResultItem item) {
            listener.onScanActionUpdated(item);
        }

        @Override
        public void onScanActionFinish(ScanResultItem item) {
            listener.onScanActionFinish(keepSingleApp(item));
        }

        @Override
        public void onError(ScanResultItem item) {
            listener.onError(keepSingleApp(item));
        }

        private ScanResultItem keepSingleApp(ScanResultItem item) {
            // Only a list in extra is filtered; any other item passes through unchanged. The item
            // is changed in place and the same object is returned.
            if (item.extra instanceof List) {
                ArrayList<SecurityProblemInfo> kept = new ArrayList<SecurityProblemInfo>();
                for (Object problem : (List) item.extra) {
                    if (problem instanceof SecurityProblemInfo
                            && ((SecurityProblemInfo) problem).packageName.equals(singleAppPackage)) {
                        kept.add((SecurityProblemInfo) problem);
                    }
                }
                item.extra = kept;
                // clean follows the filtered list, so an item whose problems are all in other apps
                // is reported as clean.
                item.clean = kept.isEmpty();
            }
            return item;
        }
    }
}
