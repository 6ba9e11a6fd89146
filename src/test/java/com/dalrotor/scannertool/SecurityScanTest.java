package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.activity.SecurityResultAdActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.activity.SecurityScanResultActivity;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.scan.action.ScanActionType;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanTest {
    private Application app;
    private File signatures;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dalrotor.scannertool/" + R.raw.virusscan),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        signatures = new File(app.getCacheDir(), "signatures.txt");
        System.setProperty("scan.signatures", signatures.getPath());
        MainActivity.isRunning = false;
        // The package list manager outlives a test's application (it unregisters when the app
        // terminates) and caches the package list; each test starts with a new one.
        Field instance = WifiCheckManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("scan.signatures");
    }

    /** Installs an app whose APK holds the given text and returns the APK's MD5. */
    private String install(String pkg) throws Exception {
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(("apk of " + pkg).getBytes("UTF-8"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("apk of " + pkg).getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private void writeSignatures(String... lines) throws Exception {
        try (FileWriter out = new FileWriter(signatures)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
    }

    /** Runs the scan screen until it starts its result screen and returns that intent. */
    private Intent runScan(Intent intent) throws Exception {
        SecurityScanActivity activity = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                assertTrue(activity.isFinishing());
                return started;
            }
            Thread.sleep(2);
        }
        throw new AssertionError("scan did not end");
    }

    private Intent scanIntent(int type) {
        Intent intent = new Intent(app, SecurityScanActivity.class);
        if (type >= 0) {
            intent.putExtra("scan_type", type);
        }
        return intent;
    }

    @Test
    public void fullScanListsAppFromSignatureListAndMainPageCountsIt() throws Exception {
        String md5 = install("com.example.bad");
        install("com.example.good");
        writeSignatures(md5 + "\t8\tAndroid.Trojan.Test");

        Intent result = runScan(scanIntent(-1));
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        List<ScanResultItem> rows = (List<ScanResultItem>) result.getSerializableExtra("scan_result");
        assertEquals(5, rows.size());

        SecurityScanResultActivity screen = Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup().get();
        ListView list = screen.findViewById(R.id.lv_problems);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("Android.Trojan.Test", ((TextView) list.getChildAt(0).findViewById(R.id.tv_virus_name)).getText().toString());
        for (int i = 0; i < 200 && SecurityProblemDao.getUnHandleProblem().isEmpty(); i++) {
            Thread.sleep(10);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1 problems to fix", ((TextView) main.findViewById(R.id.tv_security_status)).getText().toString());
    }

    private void connectWifi(int securityType) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Cafe".getBytes()).setBssid("02:00:00:00:00:01").setCurrentSecurityType(securityType).build());
    }

    /** Whether each Wi-Fi row of the scan's result has a problem, in row order. */
    private String wifiRows(Intent result) {
        StringBuilder rows = new StringBuilder();
        for (ScanResultItem item : (List<ScanResultItem>) result.getSerializableExtra("scan_result")) {
            rows.append(item.result).append('=').append(item.hasProblem()).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void wifiScanEndsOnResultWithEncryptionRowPerNetwork() throws Exception {
        connectWifi(WifiInfo.SECURITY_TYPE_OPEN);
        Intent open = runScan(scanIntent(1));
        assertEquals(SecurityResultAdActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ACTION_WIFI_ENCRYPT=true ACTION_DNS_SAFE=false ACTION_ARP_SAFE=false ACTION_SSL_SAFE=false", wifiRows(open));
        Activity screen = Robolectric.buildActivity(SecurityResultAdActivity.class, open).setup().get();
        assertEquals("1 risks found", ((TextView) screen.findViewById(R.id.tv_result_summary)).getText().toString());
        assertEquals(4, ((android.view.ViewGroup) screen.findViewById(R.id.layout_checks)).getChildCount());

        connectWifi(WifiInfo.SECURITY_TYPE_PSK);
        Intent wpa = runScan(scanIntent(1));
        assertEquals(SecurityResultAdActivity.class.getName(), wpa.getComponent().getClassName());
        assertEquals("ACTION_WIFI_ENCRYPT=false ACTION_DNS_SAFE=false ACTION_ARP_SAFE=false ACTION_SSL_SAFE=false", wifiRows(wpa));
        screen = Robolectric.buildActivity(SecurityResultAdActivity.class, wpa).setup().get();
        assertEquals("No threats found. Your phone is safe.", ((TextView) screen.findViewById(R.id.tv_result_summary)).getText().toString());
    }

    @Test
    public void newAppScanReportsOnlyThatApp() throws Exception {
        String old = install("com.example.old");
        String fresh = install("com.example.fresh");
        writeSignatures(old + "\t9\tAndroid.Old", fresh + "\t7\tAdware.Fresh");

        Intent intent = scanIntent(16);
        intent.putExtra("package_name", "com.example.fresh");
        Intent result = runScan(intent);
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        ScanResultItem virusRow = ((List<ScanResultItem>) result.getSerializableExtra("scan_result")).get(0);
        assertEquals(ScanActionType.ACTION_VIRUS, virusRow.result);
        List<SecurityProblemInfo> problems = (List<SecurityProblemInfo>) virusRow.extra;
        assertEquals(1, problems.size());
        assertEquals("com.example.fresh", problems.get(0).packageName);
    }

    private SecurityProblemInfo storeProblem(String pkg) {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = pkg;
        problem.virusName = "Android.Trojan.Test";
        SecurityProblemDao.addProblemInfo(problem, true);
        return problem;
    }

    private void waitForStoredProblems(int count) throws Exception {
        for (int i = 0; i < 300 && SecurityProblemDao.getUnHandleProblem().size() != count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, SecurityProblemDao.getUnHandleProblem().size());
    }

    @Test
    public void toolbarOpensStoredProblemsAndIgnoreClearsThem() throws Exception {
        install("com.example.bad");
        storeProblem("com.example.bad");
        app.sendBroadcast(new Intent("com.dalrotor.scannertool.action.SECURITY_SCAN").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), opened.getComponent().getClassName());

        SecurityScanResultActivity screen = Robolectric.buildActivity(SecurityScanResultActivity.class, opened).setup().get();
        ListView list = screen.findViewById(R.id.lv_problems);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.btn_ignore).performClick();
        assertEquals("All problems handled", ((TextView) screen.findViewById(R.id.tv_result_count)).getText().toString());
        waitForStoredProblems(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Scan", ((TextView) main.findViewById(R.id.tv_security_status)).getText().toString());

        // Opened from the toolbar with back_to_main: leaving leads to the main screen when it is not running.
        MainActivity.isRunning = false;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uninstallUsesSystemDeleteAndDropsRemovedApp() throws Exception {
        install("com.example.bad");
        Intent intent = new Intent(app, SecurityScanResultActivity.class);
        intent.putExtra("unHandle_problem", new java.util.ArrayList<SecurityProblemInfo>(java.util.Collections.singletonList(storeProblem("com.example.bad"))));
        ActivityController<SecurityScanResultActivity> controller = Robolectric.buildActivity(SecurityScanResultActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.lv_problems);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.btn_uninstall).performClick();
        Intent delete = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.bad"), delete.getData());

        shadowOf(app.getPackageManager()).deletePackage("com.example.bad");
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("All problems handled", ((TextView) controller.get().findViewById(R.id.tv_result_count)).getText().toString());
    }

    private Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainPageButtonsOpenScansAndResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.layout_network_scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Please connect to a network to scan", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        connectWifi(WifiInfo.SECURITY_TYPE_PSK);
        assertEquals(1, clickAndGetStarted(main, R.id.layout_network_scan).getIntExtra("scan_type", -1));
        assertEquals(4, clickAndGetStarted(main, R.id.layout_virus_scan).getIntExtra("scan_type", -1));
        assertEquals(32, clickAndGetStarted(main, R.id.layout_spite_scan).getIntExtra("scan_type", -1));
        Intent full = clickAndGetStarted(main, R.id.tv_security_status);
        assertEquals(SecurityScanActivity.class.getName(), full.getComponent().getClassName());
        assertFalse(full.hasExtra("scan_type"));

        // With a stored problem the status shows the count and opens the problems instead of a scan.
        storeProblem("com.example.bad");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1 problems to fix", ((TextView) main.findViewById(R.id.tv_security_status)).getText().toString());
        Intent results = clickAndGetStarted(main, R.id.tv_security_status);
        assertEquals(SecurityScanResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, ((List<?>) results.getSerializableExtra("unHandle_problem")).size());
    }
}
