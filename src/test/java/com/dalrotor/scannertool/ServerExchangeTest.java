/*
 * Drives the app's server exchanges under Robolectric against a local MockWebServer: fetching the
 * config and its refresh interval, activity and retention reports with retries, and uploads of
 * scanned apps' MD5 hashes. A dispatcher records every request in a blocking queue for its path.
 * It answers with the next response queued for that path by answer, or with 404 when none is left.
 * Each test queues answers and triggers the app. It then uses await to run the main looper until a
 * request arrives, and flushWorker to drain the TaskScheduler background worker. setUp resets
 * stored preferences, the ServerConfigManager singleton and RetentionReporter's static flags and
 * counters by reflection, so every test starts like a first run.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.dalrotor.scannertool.TestApps.installApk;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ServerConfigManager;
import com.dalrotor.scannertool.locker.UploadScanResultManager;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.log.RetentionReporter;
import com.dalrotor.scannertool.model.dao.RiskAppHashDao;
import com.dalrotor.scannertool.model.dao.ServerConfigDao;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.scan.action.ScanAction;
import com.dalrotor.scannertool.scan.action.ScanPipeline;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.DateUtils;
import com.scan.engine.model.ScanPkgInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {
    /**
     * One hour in milliseconds, used to set config_update_last_time to a point relative to now.
     */
    private static final long HOUR = 3600 * 1000L;

    private final MockWebServer server = new MockWebServer();
    /**
     * Responses waiting to be handed out, per request path, in the order answer added them. The
     * MockWebServer thread polls them while the test thread adds, so both levels are concurrent
     * collections.
     */
    private final Map<String, Queue<MockResponse>> answers = new ConcurrentHashMap<>();
    /**
     * Every request received, per path. Blocking queues let await poll with a timeout while the
     * server thread adds.
     */
    private final Map<String, BlockingQueue<RecordedRequest>> received = new ConcurrentHashMap<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request is recorded before it is answered, so a request that gets a 404 is
                // still visible to await.
                received(request.getPath()).add(request);
                // computeIfAbsent makes a path with no queued answers give null from poll instead
                // of failing, which leads to the 404 below.
                MockResponse answer = answers.computeIfAbsent(request.getPath(), k -> new ConcurrentLinkedQueue<>()).poll();
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Points the app at the mock server. The trailing slash of the root URL is stripped so the
        // base ends at the port.
        System.setProperty("server.base.url", server.url("/").toString().replaceAll("/$", ""));
        // A last update time of zero makes any stored config count as stale. Zeroed day markers
        // and an empty upload date make today's reports and virus upload look not yet done.
        PreferenceManager.setLong("config_update_last_time", 0);
        PreferenceManager.setInt("activity_day", 0);
        PreferenceManager.setInt("retention_day", 0);
        PreferenceManager.setString("day_of_virus_upload", "");
        // With the singleton cleared, the next getInstance builds a fresh manager; the first test
        // shows that this alone starts a /config fetch.
        setField(ServerConfigManager.class, null, "instance", null);
        // Fresh in-flight flags and failure counters, so no state from an earlier test's reports
        // carries into this one.
        for (String name : new String[]{"retentionSending", "activitySending"}) {
            setField(RetentionReporter.class, null, name, new AtomicBoolean(false));
        }
        for (String name : new String[]{"retentionFailCount", "activityFailCount"}) {
            setField(RetentionReporter.class, null, name, new AtomicInteger(0));
        }
        // Dropping the cached package list makes the next scan read the package manager again and
        // see apps the test installed.
        setField(WifiCheckManager.class, WifiCheckManager.getInstance(), "installedPackages", null);
    }

    @After
    public void tearDown() throws Exception {
        // Lets queued background work finish while the mock server and the base URL property still
        // exist.
        flushWorker();
        System.clearProperty("server.base.url");
        server.shutdown();
    }

    @Test
    public void firstStartFetchesAndStoresConfigLaterStartUsesStoredOne() throws Exception {
        // Only one /config answer is queued, so any second fetch would get a 404.
        answer("/config", 200, "{\"data\":{\"update_interval\":6,\"main_security_ad\":0,\"splash_page_advertisement\":0,"
                + "\"google_play_rate\":{\"enable\":0,\"lang\":[\"tr\",\"de\"]}}}");
        ServerConfigManager first = ServerConfigManager.getInstance();
        // getInstance alone starts the fetch. await returns once the request has arrived, and
        // flushWorker then waits for the response to be applied and stored.
        assertNotNull(await("/config"));
        flushWorker();
        assertFalse(first.isMainSecurityAdEnable());
        assertFalse(first.isSplashAdEnable());
        // The response has no main boost ad key, so this stays at its default of enabled, while
        // keys sent as 0 turn off.
        assertTrue(first.isMainBoostAdEnable());
        assertFalse(first.isGoogleRateEnable());
        assertEquals(Arrays.asList("tr", "de"), first.getGoogleRateLanguageList());
        // The stored time and the single saved config row show that the fetch was persisted, not
        // only applied in memory.
        assertTrue(PreferenceManager.getLong("config_update_last_time", 0) > 0);
        assertEquals(1, ServerConfigDao.getConfiguration().size());

        // A new instance must now load the saved config. Because config_update_last_time is
        // recent, it must make no request.
        setField(ServerConfigManager.class, null, "instance", null);
        ServerConfigManager later = ServerConfigManager.getInstance();
        later.tryRefreshServerConfig();
        flushWorker();
        // The queue is empty because await already took the first request, and no second one
        // arrived.
        assertTrue(received("/config").isEmpty());
        assertFalse(later.isMainSecurityAdEnable());
        assertEquals(Arrays.asList("tr", "de"), later.getGoogleRateLanguageList());
    }

    @Test
    public void updateIntervalIsInHours() throws Exception {
        // Stored interval 6: with the last update 5 hours ago the refresh must be skipped, and at
        // 7 hours it must fetch, which proves the interval is read as hours.
        ServerConfigDao.saveConfiguration("{\"data\":{\"update_interval\":6}}");
        flushWorker();
        PreferenceManager.setLong("config_update_last_time", System.currentTimeMillis() - 5 * HOUR);
        ServerConfigManager manager = ServerConfigManager.getInstance();
        manager.tryRefreshServerConfig();
        flushWorker();
        assertEquals(0, received("/config").size());

        PreferenceManager.setLong("config_update_last_time", System.currentTimeMillis() - 7 * HOUR);
        manager.tryRefreshServerConfig();
        // No answer is queued, so this request gets a 404; only its arrival is checked.
        assertNotNull(await("/config"));
    }

    @Test
    public void configWithoutDataChangesNothing() throws Exception {
        // Without the data wrapper the body is ignored. Both flags keep their default true and the
        // language list stays empty, although the same values under data turn them off.
        answer("/config", 200, "{\"main_security_ad\":0,\"google_play_rate\":{\"enable\":0,\"lang\":[\"tr\"]}}");
        ServerConfigManager manager = ServerConfigManager.getInstance();
        assertNotNull(await("/config"));
        flushWorker();
        assertTrue(manager.isMainSecurityAdEnable());
        assertTrue(manager.isGoogleRateEnable());
        assertTrue(manager.getGoogleRateLanguageList().isEmpty());
    }

    @Test
    public void rateWithoutLanguagesIsStillAppliedAndStored() throws Exception {
        // google_play_rate has no lang, yet its enable 0 is still applied and the whole config is
        // stored.
        answer("/config", 200, "{\"data\":{\"main_security_ad\":0,\"google_play_rate\":{\"enable\":0}}}");
        ServerConfigManager manager = ServerConfigManager.getInstance();
        assertNotNull(await("/config"));
        flushWorker();
        assertFalse(manager.isGoogleRateEnable());
        assertFalse(manager.isMainSecurityAdEnable());
        assertEquals(1, ServerConfigDao.getConfiguration().size());
    }

    @Test
    public void openingAppReportsActivityRetryingAfterGrowingDelays() throws Exception {
        // Three answers for one path are used in order: two failures, then a success.
        answer("/report/activity", 500, "");
        answer("/report/activity", 500, "");
        answer("/report/activity", 200, "{}");
        // Taking MainActivity through its whole lifecycle starts the activity report, and the
        // first attempt gets the first 500.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertNotNull(await("/report/activity"));
        flushWorker();
        // Each retry must wait its full delay: 5 minutes after the first failure, 10 after the
        // second. Idling 4 minutes gives no request and the 5th minute gives the second attempt,
        // which gets the second 500. Then 9 minutes give nothing and the 10th gives the third
        // attempt, which gets the 200.
        for (int minutes : new int[]{5, 10}) {
            // idleFor advances the paused main looper clock, so the retries are timed on the main
            // looper.
            idleFor(Duration.ofMinutes(minutes - 1));
            flushWorker();
            assertNull(received("/report/activity").poll());
            idleFor(Duration.ofMinutes(1));
            assertNotNull(await("/report/activity"));
            flushWorker();
        }
        // Only the successful third attempt stores today's day of year. Opening the activity does
        // not report retention, so that marker stays 0.
        assertEquals(DateUtils.getTodayDayInYear(), PreferenceManager.getInt("activity_day", 0));
        assertEquals(0, PreferenceManager.getInt("retention_day", 0));
    }

    @Test
    public void retentionReportStoresDay() throws Exception {
        answer("/report/retention", 200, "{}");
        RetentionReporter.reportRetention();
        // The request body is JSON carrying the common parameters checked next.
        RecordedRequest request = await("/report/retention");
        assertNotNull(request);
        // ServerRequest.commonParams: the manifest's versionName.
        assertEquals("1.0", new JSONObject(request.getBody().readUtf8()).getString("version"));
        flushWorker();
        // The day is stored only after the worker has handled the 200 answer.
        assertEquals(DateUtils.getTodayDayInYear(), PreferenceManager.getInt("retention_day", 0));
    }

    @Test
    public void finishedVirusScanUploadsHashesOncePerDay() throws Exception {
        // installApk returns the MD5 of each APK file, and the upload sends these values as md5.
        String alpha = installApk("com.example.alpha");
        String beta = installApk("com.example.beta");
        answer("/upload/scan_result", 200, "{}");
        // A finished scan pipeline leads to one upload of the scanned apps' hashes.
        runVirusScan();
        Set<String> sent = uploadedHashes(await("/upload/scan_result"));
        assertTrue(sent.contains(alpha) && sent.contains(beta));
        // The server has answered, but the hashes are written to the DAO in background work, so
        // awaitRecorded polls until they appear.
        awaitRecorded(sent);
        assertEquals(sent, new HashSet<>(RiskAppHashDao.getRiskAppHashcodeUploadedList()));
        assertEquals(DateUtils.getDateStringForToday(), PreferenceManager.getString("day_of_virus_upload", ""));

        // gamma and a cleared package cache make the second scan see a new app. Because
        // day_of_virus_upload is already today, no upload may follow; poll waits one second to
        // catch a late one.
        installApk("com.example.gamma");
        setField(WifiCheckManager.class, WifiCheckManager.getInstance(), "installedPackages", null);
        runVirusScan();
        // Runs anything the scan posted to the main thread, so a pending upload would be sent
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received("/upload/scan_result").poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void twoScansHandledTogetherEachUploadTheirOwnApps() throws Exception {
        // Both scans run before the main looper idles. The first sees only alpha; the second,
        // after the cache is cleared, sees alpha and beta.
        String alpha = installApk("com.example.alpha");
        runVirusScan();
        String beta = installApk("com.example.beta");
        setField(WifiCheckManager.class, WifiCheckManager.getInstance(), "installedPackages", null);
        runVirusScan();
        // both results reach the main thread only now; unanswered (404), so each is uploaded
        Set<String> first = uploadedHashes(await("/upload/scan_result"));
        Set<String> second = uploadedHashes(await("/upload/scan_result"));
        assertTrue(first.contains(alpha) && second.contains(alpha));
        // Exactly one upload has beta, so each upload carries the apps of its own scan rather than
        // the latest list twice.
        assertTrue(first + " " + second, first.contains(beta) != second.contains(beta));
    }

    @Test
    public void uploadAlarmLeavesOutHashesAlreadyUploaded() throws Exception {
        String alpha = installApk("com.example.alpha");
        String beta = installApk("com.example.beta");
        // alpha is marked as already uploaded; flushWorker waits for that write before the alarm
        // reads the list.
        RiskAppHashDao.addLoadedApp(alpha);
        flushWorker();
        answer("/upload/scan_result", 200, "{}");
        // The package restricts the broadcast to the app's own receivers. The test relies on this
        // alarm type leading to an upload.
        app.sendBroadcast(new Intent("com.dalrotor.scannertool.action.alarm").setPackage(app.getPackageName())
                .putExtra("alarm_type", 256));
        Set<String> sent = uploadedHashes(await("/upload/scan_result"));
        assertTrue(sent.contains(beta));
        assertFalse(sent.contains(alpha));
        // beta, the only app sent, must also be recorded as uploaded.
        awaitRecorded(sent);
    }

    @Test
    public void twoUploadAlarmsWhileTheWorkerIsBusyLoadEachAppOnce() throws Exception {
        installApk("com.example.alpha");
        installApk("com.example.beta");
        // The latch blocks the background worker, so both initAndUpLoad calls must queue their
        // loading behind it instead of running at once.
        CountDownLatch busy = new CountDownLatch(1);
        TaskScheduler.run(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        UploadScanResultManager.initAndUpLoad();
        UploadScanResultManager.initAndUpLoad();
        // Releasing the latch lets the queued loads run, and flushWorker waits for them.
        busy.countDown();
        flushWorker();
        // scanResults is a private static list, read by reflection with a null target.
        Field field = UploadScanResultManager.class.getDeclaredField("scanResults");
        field.setAccessible(true);
        Set<String> names = new HashSet<>();
        for (Object info : (List<?>) field.get(null)) {
            // Set.add returns false on a repeat, so a package loaded twice fails the test here.
            assertTrue(names.add(((ScanPkgInfo) info).getPackageName()));
        }
        // Also shows the list was filled at all, not merely free of repeats.
        assertTrue(names.contains("com.example.alpha"));
    }

    private void runVirusScan() throws Exception {
        // The listener ignores every callback; the test sees the scan only through the upload it
        // causes.
        ScanPipeline pipeline = new ScanPipeline(new ScanAction.ScanListener() {
            @Override
            public void onScanActionStart(ScanResultItem item) {
            }

            @Override
            public void onScanActionUpdated(ScanResultItem item) {
            }

            @Override
            public void onScanActionFinish(ScanResultItem item) {
            }

            @Override
            public void onError(ScanResultItem item) {
            }
        }, 4);
        // init must come before start. flushWorker then waits for the scan's background steps.
        pipeline.init();
        pipeline.start();
        flushWorker();
    }

    private static void awaitRecorded(Set<String> hashes) throws Exception {
        // Up to 100 rounds of a 100 ms sleep plus a worker flush, so at least about 10 seconds
        // pass before the final check fails.
        for (int i = 0; i < 100 && !RiskAppHashDao.getRiskAppHashcodeUploadedList().containsAll(hashes); i++) {
            Thread.sleep(100);
            flushWorker();
        }
        assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().containsAll(hashes));
    }

    private static Set<String> uploadedHashes(RecordedRequest request) throws Exception {
        // The body must be JSON with an apps array whose objects each carry md5; otherwise the
        // JSON calls throw and the test fails.
        JSONArray apps = new JSONObject(request.getBody().readUtf8()).getJSONArray("apps");
        Set<String> hashes = new HashSet<>();
        for (int i = 0; i < apps.length(); i++) {
            hashes.add(apps.getJSONObject(i).getString("md5"));
        }
        return hashes;
    }

    private void answer(String path, int code, String body) {
        // Answers for one path are handed out first in, first out, one per request.
        answers.computeIfAbsent(path, k -> new ConcurrentLinkedQueue<>()).add(new MockResponse().setResponseCode(code).setBody(body));
    }

    private BlockingQueue<RecordedRequest> received(String path) {
        // The queue is created on first use by either the dispatcher or the test, so both sides
        // always share the same one.
        return received.computeIfAbsent(path, k -> new LinkedBlockingQueue<>());
    }

    /**
     * Waits up to 20 s for a request to the path, letting the main looper run meanwhile.
     */
    private RecordedRequest await(String path) throws InterruptedException {
        // 200 rounds of a 100 ms poll give the 20 seconds. Idling the main looper each round runs
        // posted work that may send the request.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = received(path).poll(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        // fail throws, so the return is never reached; it is there only because the method must
        // return a value.
        fail("no request to " + path);
        return null;
    }

    private static void idleFor(Duration duration) {
        // Runs main looper tasks that fall due within the duration, advancing its paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits until the background worker has done what was queued, twice over, so that work queued
     * by that work is done too.
     */
    private static void flushWorker() throws InterruptedException {
        // A latch task runs only after everything queued before it. The second pass also covers
        // tasks queued by that work, but not chains deeper than one step.
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskScheduler.run(latch::countDown);
            // A 20-second limit turns a stuck worker into a test failure instead of a hang.
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        }
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones. A null
        // target is used for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
