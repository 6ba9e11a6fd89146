/*
 * Robolectric tests of the security scans: a full app scan, the Wi-Fi scan, a scan of one new app,
 * the result screens, the main page buttons and the score thresholds of the virus check. setUp
 * registers the scan sound with ShadowMediaPlayer, clears MainActivity.isRunning, points the
 * scan.signatures property at a cache file that writeSignatures fills with tab-separated lines
 * (the value from installApk, a score, a name), and clears the WifiCheckManager instance. runScan
 * starts the scan screen and resultOf advances the main looper until that screen starts its result
 * screen. Scans and stores run off the main thread, so helpers interleave virtual time with short
 * real sleeps and poll SecurityProblemDao for stored problems.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.*;
import static com.dalrotor.scannertool.TestApps.installApk;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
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
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SecurityScanTest {
    /**
     * JUnit makes a new test instance per test, so this picks up each test's own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; this one
        // lasts 60000 ms and prepares with no delay, so the scan sound plays for the whole scan.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dalrotor.scannertool/" + R.raw.virusscan),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Cleared so that leaving the results screen opens the main screen, as the last step of
        // toolbarOpensStoredProblemsToIgnoreOrUninstall expects.
        MainActivity.isRunning = false;
        // writeSignatures writes to this path; tearDown clears the property so no later test class
        // sees it.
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

    private static void writeSignatures(String... lines) throws Exception {
        // Overwrites the whole file with one line per argument, each ending in a newline, in
        // UTF-8.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("scan.signatures"))) {
            out.write((String.join("\n", lines) + "\n").getBytes("UTF-8"));
        }
    }

    /** Runs the scan screen until it opens its result screen; returns that intent. */
    private Intent runScan(int type, String pkg) throws Exception {
        Intent intent = new Intent(app, SecurityScanActivity.class);
        // A negative type sends no extras at all, giving the full scan started without scan_type.
        if (type >= 0) {
            intent.putExtra("scan_type", type).putExtra("package_name", pkg);
        }
        return resultOf(Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get());
    }

    private static Intent resultOf(SecurityScanActivity activity) throws Exception {
        // Up to 1000 rounds of 100 ms virtual time, each with a 2 ms real sleep so the scan's
        // background work can move on; once a result screen is started, the scan screen must
        // already be finishing.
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
        // Lays out the list's rows, so getChildAt and getChildCount see them.
        shadowOf(list).populateItems();
        return list;
    }

    private static void waitForStoredProblems(int count) throws Exception {
        // Polls up to 300 times, 10 ms apart, about 3 seconds, because problems are stored off the
        // test thread; then asserts the final count.
        for (int i = 0; i < 300 && SecurityProblemDao.getUnHandleProblem().size() != count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, SecurityProblemDao.getUnHandleProblem().size());
    }

    @Test
    public void fullScanListsAndStoresAppFromSignatureList() throws Exception {
        // The listed app has score 8 and the other app is not listed, so the result screen lists
        // one problem row and one problem is stored.
        writeSignatures(installApk("com.example.bad") + "\t8\tAndroid.Trojan.Test");
        installApk("com.example.good");
        Intent result = runScan(-1, null);
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(5, rows(result).size());
        ListView list = problemList(Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup().get());
        assertEquals(1, list.getChildCount());
        assertEquals("Android.Trojan.Test", ((TextView) list.getChildAt(0).findViewById(R.id.tv_virus_name)).getText().toString());
        waitForStoredProblems(1);
    }

    @Test
    public void screenDestroyedMidScanReleasesAudioAndScanAndSpeakerStillTogglesAfterBackDuringResult() throws Exception {
        // First half: a screen destroyed 600 ms into the scan leaves its player in END.
        connectWifi(WifiInfo.SECURITY_TYPE_PSK);
        Intent intent = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 1);
        ActivityController<SecurityScanActivity> destroyed = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        // The player is held so its state can be checked after the screen that owned it is gone.
        MediaPlayer player = destroyed.get().mpintro;
        assertTrue(player.isPlaying());
        idle(600);
        destroyed.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // back during the result animation stops the audio but the screen stays; the speaker still toggles
        ShadowChoreographer.setPaused(true);
        SecurityScanActivity activity = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        // Waits until the result accept icon is no longer fully transparent, that is until the
        // result animation has begun.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.iv_result_accept).getAlpha() == 0; i++) {
            idle(100);
            Thread.sleep(2);
        }
        player = activity.mpintro;
        // Back during the result animation stops the sound but does not finish the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.layout_audio).performClick();
        activity.findViewById(R.id.layout_audio).performClick();
        // a released player is not touched again (on a device that throws IllegalStateException)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(SecurityResultAdActivity.class.getName(), resultOf(activity).getComponent().getClassName());
        // The screen destroyed mid-scan never starts a result screen.
        assertNull(shadowOf(destroyed.get()).getNextStartedActivity());
    }

    private void connectWifi(int securityType) {
        // An active Wi-Fi network plus connection info with SSID "Cafe", a BSSID and the given
        // security type, read by the Wi-Fi scan.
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
            // Builds, for instance, "! ok ok ok 1 risks found": one mark per row in order, then
            // the summary text.
            out.append(item.hasProblem() ? "! " : "ok ");
        }
        Activity screen = Robolectric.buildActivity(SecurityResultAdActivity.class, result).setup().get();
        // The result screen always shows 4 check rows.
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
        // Both apps are listed, but the new-app scan of com.example.fresh must report only that
        // one.
        writeSignatures(installApk("com.example.old") + "\t9\tAndroid.Old", installApk("com.example.fresh") + "\t7\tAdware.Fresh");
        Intent result = runScan(16, "com.example.fresh");
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        // The first row's extra holds that row's problem list.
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
        installApk("com.example.bad");
        installApk("com.example.worse");
        storeProblem("com.example.bad");
        storeProblem("com.example.worse");
        // The toolbar action, sent to this package, opens the results screen with the stored
        // problems.
        app.sendBroadcast(new Intent("com.dalrotor.scannertool.action.SECURITY_SCAN").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SecurityScanResultActivity> controller = Robolectric.buildActivity(SecurityScanResultActivity.class, opened).setup();
        SecurityScanResultActivity screen = controller.get();
        ListView list = problemList(screen);
        assertEquals("2 problems found", text(screen, R.id.tv_result_count));

        // Ignoring the first row drops the count to 1 and removes that problem from storage.
        list.getChildAt(0).findViewById(R.id.btn_ignore).performClick();
        assertEquals("1 problems found", text(screen, R.id.tv_result_count));
        waitForStoredProblems(1);

        // The package is read before the click, because the rows change once the app is gone.
        String pkg = ((SecurityProblemInfo) list.getAdapter().getItem(0)).packageName;
        problemList(screen).getChildAt(0).findViewById(R.id.btn_uninstall).performClick();
        Intent delete = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Uninstall starts ACTION_DELETE for package:<name> of that row.
        assertEquals(Uri.parse("package:" + pkg), delete.getData());
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        // Pause and resume make the screen see the deleted package and report all problems
        // handled.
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
        // 300 ms of virtual time lets a delayed start run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainPageButtonsOpenScansAndResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no active network, the network scan button starts nothing and shows a toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(click(main, R.id.layout_network_scan));
        assertEquals("Please connect to a network to scan", ShadowToast.getTextOfLatestToast());

        connectWifi(WifiInfo.SECURITY_TYPE_PSK);
        // With Wi-Fi, the network scan starts with scan_type 1, and the status text starts a full
        // scan with no scan_type.
        assertEquals(1, click(main, R.id.layout_network_scan).getIntExtra("scan_type", -1));
        Intent full = click(main, R.id.tv_security_status_stub);
        assertEquals(SecurityScanActivity.class.getName(), full.getComponent().getClassName());
        assertFalse(full.hasExtra("scan_type"));

        // with a stored problem the status counts it and opens the problems instead of a scan
        storeProblem("com.example.bad");
        // A new main screen is built after the problem is stored; it counts it and opens the
        // results screen with the unhandled list.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1 problems to fix", text(main, R.id.tv_security_status_stub));
        Intent results = click(main, R.id.tv_security_status_stub);
        assertEquals(SecurityScanResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(1, ((List<?>) results.getSerializableExtra("unHandle_problem")).size());
    }

    /**
     * Keeps each item that ends a scan action, whether by finish or error, so the waiting loop in
     * virusFindings stops either way.
     */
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

    /** Runs the virus check of the scan type; returns its findings as package:subType. */
    private String virusFindings(int scanType) throws Exception {
        Recorder recorder = new Recorder();
        // The action runs on the TaskScheduler worker; up to 100 rounds of 500 ms idle and 5 ms
        // sleep wait for it to end.
        TaskScheduler.run(new VirusSecurityScanAction(recorder, scanType));
        for (int i = 0; i < 100 && recorder.ended.isEmpty(); i++) {
            idle(500);
            Thread.sleep(5);
        }
        TreeSet<String> found = new TreeSet<String>();
        // Throws IndexOutOfBoundsException if no item ended in time; the TreeSet sorts findings so
        // the string does not depend on order.
        for (SecurityProblemInfo problem : (List<SecurityProblemInfo>) recorder.ended.get(0).extra) {
            found.add(problem.packageName + ":" + problem.subType);
        }
        assertEquals(3, recorder.ended.get(0).type);
        // clean must be true exactly when nothing was found.
        assertEquals(found.isEmpty(), recorder.ended.get(0).clean);
        return found.toString();
    }

    @Test
    public void scoreThresholdsPerScanType() throws Exception {
        // Scores 9, 8, 7 and 6 are listed, plus one unlisted app; types 0 and 4 report 9 and 8
        // with subType 0 and 7 with subType 5, type 32 reports only score 7, and score 6 and the
        // unlisted app are never reported.
        writeSignatures(installApk("app.virus9") + "\t9\tTrojan.A", installApk("app.virus8") + "\t8\tTrojan.B",
                installApk("app.risky") + "\t7\tAdware.C", installApk("app.listed6") + "\t6\tTool.D");
        installApk("app.unlisted");
        String all = "[app.risky:5, app.virus8:0, app.virus9:0]";
        // the first scan asks the signature list (cloud) and caches the answers; offline scans answer from the cache
        assertEquals(all, virusFindings(0));
        // No active network, so the scans below run offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(all, virusFindings(4));
        assertEquals("[app.risky:5]", virusFindings(32));
    }
}
