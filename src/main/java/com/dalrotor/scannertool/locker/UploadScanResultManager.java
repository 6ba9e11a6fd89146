package com.dalrotor.scannertool.locker;

import android.content.pm.PackageInfo;

import com.scan.engine.core.PkgInfoPopulator;
import com.scan.engine.model.ScanPkgInfo;
import com.dalrotor.scannertool.model.event.BatchInfo;
import de.greenrobot.event.EventBus;
import com.dalrotor.scannertool.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads app scan results to the server.
 */
public class UploadScanResultManager {
    /**
     * Day of the last successful upload.
     */
    static String lastUploadDay = "null";
    /**
     * Populates package info of the apps to scan.
     */
    static PkgInfoPopulator pkgInfoPopulator;
    /**
     * List for store package info.
     */
    static List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
    /**
     * List to store populated package info.
     */
    static List<ScanPkgInfo> scanResults = new ArrayList<ScanPkgInfo>();
    /**
     * Created lazily with double-checked locking. All other state is static and shared by the
     * class.
     */
    private static UploadScanResultManager instance;
    private static boolean uploading = false;
    private static ArrayList<JSONObject> pendingJson = new ArrayList<JSONObject>();
    private static List<String> pendingIds = new ArrayList<String>();
    /**
     * Each entry is passed to RiskAppHashDao by the upload callback after a successful response.
     */
    static List<String> loadedApps = new ArrayList<String>();
    private static int pendingCount;

    public static UploadScanResultManager getInstance() {
        Logger.i("UploadScanResultManager", "getInstance.");
        if (instance == null) {
            synchronized (UploadScanResultManager.class) {
                if (instance == null) {
                    instance = new UploadScanResultManager();
                }
            }
        }
        return instance;
    }

    private UploadScanResultManager() {
        Logger.i("UploadScanResultManager", "UploadScanResultManager constructed.");
        // The singleton is registered for events and never unregistered.
        EventBus.getDefault().register(this);
    }

    private static void clearCache() {

    }

    public void onEventMainThread(BatchInfo info) {

    }

    public static void initAndUpLoad() {

    }

    private static void prepareUpload() {

    }

    static void onAppInfoLoaded() {

    }

    /**
     * Always returns true. The upload callback ignores the result.
     */
    static boolean parseServerResponse(String result) {
       return true;
    }
}
