package com.dalrotor.scannertool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.*;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.scan.action.*;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.TypeUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dalrotor.scannertool/" + R.raw.virusscan),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity.isRunning = false;
        System.setProperty("scan.signatures", new File(app.getCacheDir(), "signatures.txt").getPath());
        // a new package list manager: the last one outlives its test's app and caches the list
        Field field = WifiCheckManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("scan.signatures");
    }

    /** Installs an app with a real APK file; returns the file's MD5. */
    private String install(String pkg) throws Exception {
        byte[] content = ("apk of " + pkg).getBytes("UTF-8");
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    private static void writeSignatures(String... lines) throws Exception {
        try (FileOutputStream out = new FileOutputStream(System.getProperty("scan.signatures"))) {
            out.write((String.join("\n", lines) + "\n").getBytes("UTF-8"));
        }
    }

    /** Runs the scan screen until it opens its result screen; returns that intent. */
    private Intent runScan(int type, String pkg) throws Exception {
        Intent intent = new Intent(app, SecurityScanActivity.class);
        if (type >= 0) {
            intent.putExtra("scan_type", type).putExtra("package_name", pkg);
        }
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

    private static List<ScanResultItem> rows(Intent result) {
        return (List<ScanResultItem>) result.getSerializableExtra("scan_result");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView problemList(Activity screen) {
        ListView list = screen.findViewById(R.id.lv_problems);
        shadowOf(list).populateItems();
        return list;
    }

    private static void waitForStoredProblems(int count) throws Exception {
        for (int i = 0; i < 300 && SecurityProblemDao.getUnHandleProblem().size() != count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, SecurityProblemDao.getUnHandleProblem().size());
    }

    @Test
    public void fullScanListsAppFromSignatureListAndMainPageCountsIt() throws Exception {
        writeSignatures(install("com.example.bad") + "\t8\tAndroid.Trojan.Test");
        install("com.example.good");
        Intent result = runScan(-1, null);
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(5, rows(result).size());
        ListView list = problemList(Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup().get());
        assertEquals(1, list.getChildCount());
        assertEquals("Android.Trojan.Test", ((TextView) list.getChildAt(0).findViewById(R.id.tv_virus_name)).getText().toString());
        waitForStoredProblems(1);
        assertEquals("1 problems to fix", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.tv_security_status_stub));
    }

    private void connectWifi(int securityType) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Cafe".getBytes()).setBssid("02:00:00:00:00:01").setCurrentSecurityType(securityType).build());
    }

    /** Runs a Wi-Fi scan to its result screen; returns whether each row has a problem ("!") and the summary. */
    private String wifiResult(int securityType) throws Exception {
        connectWifi(securityType);
        Intent result = runScan(1, null);
        assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
        StringBuilder out = new StringBuilder();
        for (ScanResultItem item : rows(result)) {
            out.append(item.hasProblem() ? "! " : "ok ");
        }
        Activity screen = Robolectric.buildActivity(SecurityResultAdActivity.class, result).setup().get();
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.layout_checks)).getChildCount());
        return out + text(screen, R.id.tv_result_summary);
    }

    @Test
    public void wifiScanEndsOnResultWithEncryptionRowPerNetwork() throws Exception {
        // rows: encryption, DNS, ARP, SSL
        assertEquals("! ok ok ok 1 risks found", wifiResult(WifiInfo.SECURITY_TYPE_OPEN));
        assertEquals("ok ok ok ok No threats found. Your phone is safe.", wifiResult(WifiInfo.SECURITY_TYPE_PSK));
    }

    @Test
    public void newAppScanReportsOnlyThatApp() throws Exception {
        writeSignatures(install("com.example.old") + "\t9\tAndroid.Old", install("com.example.fresh") + "\t7\tAdware.Fresh");
        Intent result = runScan(16, "com.example.fresh");
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        List<SecurityProblemInfo> problems = (List<SecurityProblemInfo>) rows(result).get(0).extra;
        assertEquals(1, problems.size());
        assertEquals("com.example.fresh", problems.get(0).packageName);
    }

    private static SecurityProblemInfo storeProblem(String pkg) {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = pkg;
        problem.virusName = "Android.Trojan.Test";
        SecurityProblemDao.addProblemInfo(problem, true);
        return problem;
    }

    @Test
    public void toolbarOpensStoredProblemsToIgnoreOrUninstall() throws Exception {
        install("com.example.bad");
        install("com.example.worse");
        storeProblem("com.example.bad");
        storeProblem("com.example.worse");
        app.sendBroadcast(new Intent("com.dalrotor.scannertool.action.SECURITY_SCAN").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SecurityScanResultActivity> controller = Robolectric.buildActivity(SecurityScanResultActivity.class, opened).setup();
        SecurityScanResultActivity screen = controller.get();
        ListView list = problemList(screen);
        assertEquals("2 problems found", text(screen, R.id.tv_result_count));

        list.getChildAt(0).findViewById(R.id.btn_ignore).performClick();
        assertEquals("1 problems found", text(screen, R.id.tv_result_count));
        waitForStoredProblems(1);

        String pkg = ((SecurityProblemInfo) list.getAdapter().getItem(0)).packageName;
        problemList(screen).getChildAt(0).findViewById(R.id.btn_uninstall).performClick();
        Intent delete = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + pkg), delete.getData());
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        controller.pause().resume();
        assertEquals("All problems handled", text(screen, R.id.tv_result_count));
        waitForStoredProblems(0);

        // back_to_main: leaving opens the main screen when it is not running
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainPageButtonsOpenScansAndResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(click(main, R.id.layout_network_scan));
        assertEquals("Please connect to a network to scan", ShadowToast.getTextOfLatestToast());

        connectWifi(WifiInfo.SECURITY_TYPE_PSK);
        assertEquals(1, click(main, R.id.layout_network_scan).getIntExtra("scan_type", -1));
        Intent full = click(main, R.id.tv_security_status_stub);
        assertEquals(SecurityScanActivity.class.getName(), full.getComponent().getClassName());
        assertFalse(full.hasExtra("scan_type"));

        // with a stored problem the status counts it and opens the problems instead of a scan
        storeProblem("com.example.bad");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1 problems to fix", text(main, R.id.tv_security_status_stub));
        Intent results = click(main, R.id.tv_security_status_stub);
        assertEquals(SecurityScanResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, ((List<?>) results.getSerializableExtra("unHandle_problem")).size());
    }

    static class Recorder implements ScanAction.ScanListener {
        final List<ScanResultItem> ended = new ArrayList<ScanResultItem>();

        public void onScanActionStart(ScanResultItem item) {
        }

        public void onScanActionUpdated(ScanResultItem item) {
        }

        public void onScanActionFinish(ScanResultItem item) {
            ended.add(item);
        }

        public void onError(ScanResultItem item) {
            ended.add(item);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void typeMatchPerScanType() {
        StringBuilder matches = new StringBuilder();
        for (int type : new int[]{0, 4, 16, 32}) {
            matches.append(type).append(':').append(TypeUtil.typeMatch(type, 4)).append(',').append(TypeUtil.typeMatch(type, 32)).append(' ');
        }
        assertEquals("0:true,true 4:true,false 16:true,true 32:false,true ", matches.toString());
    }

    /** Runs the virus check of the scan type; returns its findings as package:subType. */
    private String virusFindings(int scanType) throws Exception {
        Recorder recorder = new Recorder();
        TaskScheduler.run(new VirusSecurityScanAction(recorder, scanType));
        for (int i = 0; i < 100 && recorder.ended.isEmpty(); i++) {
            idle(500);
            Thread.sleep(5);
        }
        TreeSet<String> found = new TreeSet<String>();
        for (SecurityProblemInfo problem : (List<SecurityProblemInfo>) recorder.ended.get(0).extra) {
            found.add(problem.packageName + ":" + problem.subType);
        }
        assertEquals(3, recorder.ended.get(0).type);
        assertEquals(found.isEmpty(), recorder.ended.get(0).clean);
        return found.toString();
    }

    @Test
    public void scoreThresholdsPerScanType() throws Exception {
        writeSignatures(install("app.virus9") + "\t9\tTrojan.A", install("app.virus8") + "\t8\tTrojan.B",
                install("app.risky") + "\t7\tAdware.C", install("app.listed6") + "\t6\tTool.D");
        install("app.unlisted");
        String all = "[app.risky:5, app.virus8:0, app.virus9:0]";
        // the first scan asks the signature list (cloud) and caches the answers; offline scans answer from the cache
        assertEquals(all, virusFindings(0));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(all, virusFindings(4));
        assertEquals(all, virusFindings(16));
        assertEquals("[app.risky:5]", virusFindings(32));
    }

    @Test
    public void pipelinePercentageAndLastAction() {
        ScanPipeline pipeline = new ScanPipeline(new Recorder(), 0);
        pipeline.init();
        String steps = pipeline.getPercentage() + " ";
        pipeline.start();
        for (int i = 0; i < 6; i++, pipeline.runNextAction()) {
            steps += pipeline.getPercentage() + (pipeline.isLastAction() ? "! " : " ");
        }
        pipeline.cancel();
        assertEquals("0 20 40 60 80 100! 100! ", steps);
    }

    static class ManualAction extends ScanAction {
        ManualAction(ScanListener listener, long delay, int timeout) {
            super(listener);
            this.actionType = ScanActionType.ACTION_SSL_SAFE;
            this.delay = delay;
            this.timeout = timeout;
        }

        protected ScanResultItem getResponseResult() {
            return new ScanResultItem();
        }

        public void run() {
            responseStart();
            responseUpdated();
        }

        void finish() {
            responseFinish();
        }
    }

    @Test
    public void finishWaitsForDelayAndTimeoutEndsInOnError() {
        Recorder recorder = new Recorder();
        ManualAction quick = new ManualAction(recorder, 2000, 5000);
        quick.run();
        quick.finish();
        idle(1500);
        assertTrue(recorder.ended.isEmpty());
        idle(600);
        assertEquals(3, recorder.ended.get(0).type);
        assertEquals(2000, recorder.ended.get(0).timestamp);
        idle(5000);
        assertEquals(1, recorder.ended.size());

        Recorder late = new Recorder();
        ManualAction slow = new ManualAction(late, 0, 1000);
        slow.run();
        idle(1000);
        assertEquals(4, late.ended.get(0).type);
        assertEquals(ScanActionType.ACTION_SSL_SAFE, late.ended.get(0).result);
        slow.finish();
        idle(1000);
        assertEquals(1, late.ended.size());
    }
}
