/*
 * Collects hashes of installed apps and posts those not yet recorded as uploaded to
 * "/upload/scan_result", with no new upload once today's date is stored as the upload day. Input
 * comes either from a BatchInfo event, received after the constructor registers with EventBus, or
 * from initAndUpLoad, which hashes the packages from WifiCheckManager on TaskScheduler. Both paths
 * fill the static scanResults list and call onAppInfoLoaded. That method builds the pendingJson
 * batch and keeps its hashes in loadedApps. The OkHttp callback stores the day and records those
 * hashes in RiskAppHashDao only for a successful HTTP status.
 */
package com.dalrotor.scannertool.locker;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.scan.engine.core.PkgInfoPopulator;
import com.scan.engine.model.ScanPkgInfo;
import com.dalrotor.scannertool.model.event.BatchInfo;
import de.greenrobot.event.EventBus;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.RiskAppHashDao;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.ServerRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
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
     * Creating the instance registers it for events, so the BatchInfo path works only after
     * getInstance has been called.
     */
    private static UploadScanResultManager instance;
    private static boolean uploading = false;
    private static ArrayList<JSONObject> pendingJson = new ArrayList<JSONObject>();
    private static List<String> pendingIds = new ArrayList<String>();
    /**
     * Hashes of the batch being sent; also used to drop duplicate hashes within one batch.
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
        EventBus.getDefault().register(this);
    }

    private static void clearCache() {
        // The packageInfos lock covers only the two scan lists; pendingJson and loadedApps are
        // cleared outside it.
        synchronized (packageInfos) {
            packageInfos.clear();
            scanResults.clear();
        }
        pendingJson.clear();
        loadedApps.clear();
    }

    /**
     * A virus scan has finished: its package infos and client are uploaded as they are.
     */
    public void onEventMainThread(BatchInfo info) {
        // Clearing first makes the event replace earlier results instead of adding to them.
        clearCache();
        pkgInfoPopulator = info.result;
        scanResults.addAll(info.items);
        onAppInfoLoaded();
    }

    /**
     * Alarm 256, on the background worker: loads and hashes the installed apps, then uploads.
     */
    public static void initAndUpLoad() {
        if (uploadedToday()) {
            return;
        }
        // An existing populator, such as one taken from an event, is reused.
        if (pkgInfoPopulator == null) {
            pkgInfoPopulator = new PkgInfoPopulator();
        }
        clearCache();
        TaskScheduler.run(new AppInfoLoader());
    }

    private static boolean uploadedToday() {
        // The static lastUploadDay, updated on each success, is the fallback when no day is
        // stored.
        return DateUtils.getDateStringForToday().equals(PreferenceManager.getString("day_of_virus_upload", lastUploadDay));
    }

    /**
     * One JSON: the common request fields and "apps", a list of {"package", "md5"}.
     */
    private static void prepareUpload() {
        JSONObject json = ServerRequest.commonParams();
        try {
            // new JSONArray wraps each object, giving e.g.
            // "apps":[{"package":…,"md5":…},{"package":…,"md5":…}] for two apps.
            json.put("apps", new JSONArray(pendingJson));
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }
        // Returns before the server answers; the outcome is handled in UploadCallback on an OkHttp
        // thread.
        ServerRequest.postAsync("/upload/scan_result", json, new UploadCallback());
    }

    /**
     * Uploads the scanned apps whose hash is not recorded as uploaded, at most once a day.
     */
    static void onAppInfoLoaded() {
        if (uploadedToday()) {
            return;
        }
        // E.g. with hash A already uploaded and scanned hashes A, B, C, B, the batch holds B and
        // C, and loadedApps becomes [B, C].
        List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
        pendingJson.clear();
        loadedApps.clear();
        for (ScanPkgInfo info : scanResults) {
            String hash = info.getMd5();
            if (uploaded.contains(hash) || loadedApps.contains(hash)) {
                continue;
            }
            try {
                pendingJson.add(new JSONObject().put("package", info.getPackageName()).put("md5", hash));
                loadedApps.add(hash);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        // An empty batch sends nothing and stores no day, so a later trigger the same day looks
        // again.
        if (!pendingJson.isEmpty()) {
            prepareUpload();
        }
    }

    static boolean parseServerResponse(String result) {
       // The body does not affect the outcome; only the HTTP status decides success.
       return true;
    }

    private static final class UploadCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException exception) {
            // Nothing is stored on failure, so the next trigger today tries again.
            Logger.e("UploadScanResultManager", "send fail." + exception.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // OkHttp lets a response body be read once, so the text is kept in a local.
            String body = response.body().string();
            Log.d("UploadScanResultManager", "response is: " + body);
            parseServerResponse(body);
            if (response.isSuccessful()) {
                lastUploadDay = DateUtils.getDateStringForToday();
                // Storing the day makes uploadedToday stop further uploads today, also after a
                // restart.
                PreferenceManager.setString("day_of_virus_upload", lastUploadDay);
                Log.d("UploadScanResultManager", "send request successfully.");
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    Log.d("UploadScanResultManager", headers.name(i) + ": " + headers.value(i));
                }
                // Recording each sent hash lets onAppInfoLoaded skip it in later batches.
                Iterator<String> iterator = loadedApps.iterator();
                while (iterator.hasNext()) {
                    String app = iterator.next();
                    RiskAppHashDao.addLoadedApp(app);
                }
            } else {
                Log.d("UploadScanResultManager", "fail from onResponse.");
            }
        }
    }

    private static final class AppInfoLoader implements Runnable {

        @Override
        public void run() {
            synchronized (packageInfos) {
                Logger.d("UploadScanResultManager", "start load app info");
                // Both lists are refilled from scratch, so a later run holds each package once.
                packageInfos.clear();
                packageInfos.addAll(WifiCheckManager.getInstance().getPackageListToScan(true));
                scanResults.clear();
                for (PackageInfo info : packageInfos) {
                    if (info != null && info.applicationInfo != null) {
                        try {
                            // Builds the scan info from the package name and the APK path; the
                            // result carries the md5 used as the upload key.
                            ScanPkgInfo pkgInfo = pkgInfoPopulator.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                            scanResults.add(pkgInfo);
                        } catch (Exception e) {
                            // packages that cannot be read are skipped
                        }
                    }
                }
                Logger.d("UploadScanResultManager", "end load app info");
            }
            // Runs on the worker thread after the lock is released.
            onAppInfoLoaded();
        }
    }
}
