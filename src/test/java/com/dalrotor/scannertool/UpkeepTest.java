/*
 * Tests background upkeep: which services start at launch and at boot, the persistent toolbar
 * notification and its tiles, the alarm schedule and the notices it posts, and the package,
 * screen, home-key and referrer broadcasts. Also covered are the update check against a
 * MockWebServer and the time windows for the passive base time and the hot dot. setUp drops the
 * app's singletons and unregisters them from EventBus, points PreferenceManager at a fresh
 * "upkeep" preferences file, and sets the local time to 10:00. Tests poll with await, which pumps
 * the main looper while real threads work. tearDown destroys the started services, deletes ps.txt,
 * restores the time zone and clears the server URL property.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batterystats.core.RealTimeStatsManager;
import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.locker.BatteryInstantManager;
import com.dalrotor.scannertool.locker.BatteryMonitor;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.NotificationScheduler;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ReceiverManager;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.event.BatteryState;
import com.dalrotor.scannertool.model.event.PeriodicCheckEvent;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.service.ForegroundToolBarService;
import com.dalrotor.scannertool.service.LionWorkService;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.UpdateChecker;
import com.dalrotor.scannertool.view.dialog.PromptDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Upkeep, toolbar and notices; localTime sets the time of day, the ps stand-in prints ps.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpkeepTest.PssShadow.class)
public class UpkeepTest {
    /** Each process uses as many KB as its pid. */
    @Implements(ActivityManager.class)
    public static class PssShadow extends ShadowActivityManager {
        /**
         * Only the first pid is used, and one result is returned whatever the array length; a pid
         * of 2112 reads as 2112 KB of dalvikPss.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = pids[0];
            return new Debug.MemoryInfo[]{info};
        }
    }

    private static final String PKG = "com.example.busy";
    /**
     * The same stub file that ToolsTest.proc("ps", ...) writes.
     */
    private static final File PS = new File(System.getenv("PROC_STUB_DIR"), "ps.txt");
    private Application app;
    private NotificationManager nm;
    private AlarmManager am;
    /**
     * Taken before any test changes it, because localTime replaces the default zone and tearDown
     * must restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Each started service's controller is kept so that tearDown can destroy it.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // App singletons outlive each test's application in this JVM: these paths get fresh ones.
        RealTimeStatsManager.getInstance(app).stopRealTimeStats();
        for (Class<?> c : new Class<?>[]{NotificationHelper.class, NotificationScheduler.class, WifiCheckManager.class,
                BatteryMonitor.class, MemoryCleaner.class, RealTimeStatsManager.class, BatteryInstantManager.class}) {
            // field() returns the old singleton and sets it to null; the old one is unregistered
            // so it does not keep receiving events next to the instance built for this test.
            Object old = field(c, null, "instance", (Object) null);
            if (old != null) EventBus.getDefault().unregister(old);
        }
        // Sticky events such as an earlier battery state would otherwise reach new subscribers as
        // soon as they register.
        EventBus.getDefault().removeAllStickyEvents();
        // The probe for a PACKAGE_ADDED receiver on this application decides whether
        // ReceiverManager is built anew here or kept as it is.
        if (!shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")))) {
            field(ReceiverManager.class, null, "instance", (Object) null);
            ReceiverManager.getInstance();
        }
        // Replaces the static preferences field with a new "upkeep" file in mode 0 (private), so
        // stored times and counts start from this test's writes.
        field(PreferenceManager.class, null, "preferences", app.getSharedPreferences("upkeep", 0));
        MainActivity.isActive = false;
        // Time-of-day rules such as the hot dot and the passive base time now see 10:00.
        localTime(10);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services) c.destroy();
        PS.delete();
        TimeZone.setDefault(zone);
        System.clearProperty("server.base.url");
    }

    @Test
    public void appStartAndBootStartTheServicesAndEachToolbarTileOpensItsScreen() throws Exception {
        String started = "";
        // Drains every service start recorded since the application began, because both names must
        // appear in any order.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) started += s.getComponent();
        assertTrue(started, started.contains("LionWorkService") && started.contains("ForegroundToolBarService"));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LionWorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // 80% charge and a temperature of 365: the tile's CPU broadcast must carry 36, and
        // availBatteryPercent must read 80.
        app.sendStickyBroadcast(battery(80).putExtra("temperature", 365));
        ForegroundToolBarService service = start(ForegroundToolBarService.class);
        await(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
        // Inflating the RemoteViews gives real views whose tiles can be clicked.
        View bar = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(80, BatteryMonitor.availBatteryPercent());
        int[] tiles = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security, R.id.layout_battery, R.id.layout_network};
        String[] screens = {"Shortcut", "CpuUsageList", "JunkClean", "SecurityScan", "BatterySave", "NetworkStatus"};
        for (int i = 0; i < tiles.length; i++) {
            bar.findViewById(tiles[i]).performClick();
            idle();
            assertEquals(".activity." + screens[i] + "Activity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        }
        // Only the last CPU broadcast's org_temperature is kept.
        int cpu = 0;
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (b.getAction().endsWith("action.CPU")) cpu = b.getIntExtra("org_temperature", 0);
        }
        assertEquals(36, cpu);
    }

    @Test
    public void screenOffStopsTheToolbarRefreshAndScreenOnRestartsIt() throws Exception {
        ForegroundToolBarService service = start(ForegroundToolBarService.class);
        await(() -> EventBus.getDefault().isRegistered(service));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // The pause before reading the notification lets the screen-off handling finish first.
        Thread.sleep(500);
        Notification before = shadowOf(service).getLastForegroundNotification();
        // the refresh runs every 8 s: past that, nothing has been refreshed while the screen is off
        Thread.sleep(8000);
        idle();
        assertTrue(shadowOf(service).getLastForegroundNotification() == before);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> shadowOf(service).getLastForegroundNotification() != before);
        // a refresh with the battery percent unchanged still shows the battery icon
        View bar = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertTrue(((ImageView) bar.findViewById(R.id.iv_toolbar_battery)).getDrawable() != null);
    }

    @Test
    public void toolbarCpuWarningStaysOffForHalfAnHourAfterTheHighCpuNotice() throws Exception {
        // top shows PKG at 75%, and the high-CPU notice was a minute ago: the percent shows but
        // the warning icon stays empty.
        ToolsTest.proc("top", ToolsTest.top("75 " + PKG));
        PreferenceManager.setLong("last_cpu_much_usage_time", System.currentTimeMillis() - 60000);
        try {
            ForegroundToolBarService service = start(ForegroundToolBarService.class);
            await(() -> shadowOf(service).getLastForegroundNotification() != null);
            View bar = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
            assertEquals("75", ((TextView) bar.findViewById(R.id.tv_cpu_percent)).getText().toString());
            assertNull(((ImageView) bar.findViewById(R.id.iv_toolbar_cpu_warn)).getDrawable());
        } finally {
            // Removed here because tearDown deletes only ps.txt.
            ToolsTest.proc("top", null);
        }
    }

    @Test
    public void periodicCheckSchedulesTheAlarmsOnceADayAndEachAlarmPostsItsNotice() throws Exception {
        long now = System.currentTimeMillis();
        NotificationScheduler scheduler = startWorkService();
        // Passive alarms are the ones with no repeat interval; the two daily ones must carry types
        // 256 and 128, in that order.
        await(() -> passiveAlarms().size() == 3);
        List<Integer> daily = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.interval == AlarmManager.INTERVAL_DAY) daily.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0));
        }
        assertEquals(Arrays.asList(256, 128), daily);
        long base = PreferenceManager.getLong("passive_base_time", 0);
        // The base time must fall within an hour after the service started.
        assertTrue(base >= now && base <= now + 3600000L);
        List<ScheduledAlarm> alarms = passiveAlarms();
        for (ScheduledAlarm alarm : alarms) {
            int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0);
            // Type 16 fires 1 h after the base, type 32 after 2 h, and the rest after 4 h, each
            // plus at most one hour. For example, type 32 with base B must trigger between B + 2 h
            // and B + 3 h.
            long after = alarm.triggerAtTime - base - (type == 16 ? 1 : type == 32 ? 2 : 4) * 3600000L;
            assertTrue(type + "", after >= 0 && after <= 3600000L);
        }
        // A second check on the same day must leave the same three alarms.
        scheduler.onEventAsync(new PeriodicCheckEvent());
        assertEquals(alarms.toString(), passiveAlarms().toString());

        TestApps.install(PKG, "Busy", 0, 0);
        PS.getParentFile().mkdirs();
        try (FileWriter ps = new FileWriter(PS)) {
            // A single busy row with pid 2112, which PssShadow turns into 2112 KB.
            ps.write("u0_a12    2112  310   1564432 61200 SyS_epoll_ 0000000000 S " + PKG + "\n");
        }
        // Firing each alarm's PendingIntent must post notices 16, 32 and 16384, each opening the
        // screen named below.
        for (ScheduledAlarm alarm : alarms) alarm.operation.send();
        assertEquals(".activity.ShortcutActivity", opens(16));
        assertEquals(".activity.BatterySaveActivity", opens(32));
        assertEquals(".activity.CpuUsageListActivity", opens(16384));
    }

    @Test
    public void drainNoticeComesWhileTheScreenIsOnAndScreenOffStopsTheSampling() throws Exception {
        TestApps.install(PKG, "Busy", 0, 0);
        // PKG has been in the foreground for 8 minutes, which must bring drain notice 512 once the
        // work service runs.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(PKG, System.currentTimeMillis() - 8 * 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        startWorkService();
        assertEquals(".activity.BatteryInstantActivity", opens(512));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off must empty the manager's registeredHashes map, which is read through
        // reflection.
        await(() -> ((Map<?, ?>) field(BatteryInstantManager.class, BatteryInstantManager.getInstance(), "registeredHashes")).isEmpty());
    }

    @Test
    public void lowBatteryNoticeAtMostEveryTwoHoursAndNotRightAfterASave() throws Exception {
        NotificationScheduler scheduler = startWorkService();
        // A sticky 20% battery broadcast must post low-battery notice 128.
        app.sendStickyBroadcast(battery(20));
        assertEquals(".activity.BatterySaveActivity", opens(128));

        nm.cancelAll();
        scheduler.onEventAsync(new BatteryState(25, false, 0));
        long now = System.currentTimeMillis();
        // The last low-battery notice was 3 hours ago, but a save 10 minutes ago still holds back
        // notice 128 at 30%. Moving the save to an hour ago lets it through.
        PreferenceManager.setLong("notification_time_low_power", now - 3 * 3600000L);
        PreferenceManager.setLong("last_battery_save", now - 600000L);
        scheduler.onEventAsync(new BatteryState(30, false, 0));
        assertNull(shadowOf(nm).getNotification(128));
        PreferenceManager.setLong("last_battery_save", now - 3600000L);
        scheduler.onEventAsync(new BatteryState(30, false, 0));
        assertTrue(shadowOf(nm).getNotification(128) != null);
    }

    @Test
    public void installedPackageGetsTheNewAppNoticeAndARemovedOneLosesItsProblem() throws Exception {
        startWorkService();
        // PACKAGE_ADDED is sent only after the static WifiCheckManager instance exists.
        await(() -> field(WifiCheckManager.class, null, "instance") != null);
        TestApps.install(PKG, "Busy", 0, 0);
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertEquals(".activity.SecurityScanActivity", opens(2048));
        // The notice's content intent carries the new package's name.
        assertEquals(PKG, shadowOf(shadowOf(nm).getNotification(2048).contentIntent).getSavedIntent().getStringExtra("package_name"));

        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = PKG;
        SecurityProblemDao.addProblemInfo(problem, true);
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        // Removing the package must clear its stored problem, so no unhandled problem remains.
        await(() -> SecurityProblemDao.getUnHandleProblem().isEmpty());
    }

    @Test
    public void newerVersionPostsTheUpdateNoticeOrThePromptEachOpeningTheUrl() throws Exception {
        // The server answers that an update exists, with an apk URL; on screen on, notice 256 must
        // open that URL and stamp last_check_notify_time with today.
        MockWebServer server = updateServer("{\"update\":true,\"url\":\"http://localhost/new.apk\",\"google_play\":true}");
        startWorkService();
        // Earlier starts are cleared so getNextStartedActivity returns the activity opened by the
        // notice.
        shadowOf(app).clearNextStartedActivities();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> shadowOf(nm).getNotification(256) != null);
        assertTrue(DateUtils.isToday(PreferenceManager.getLong("last_check_notify_time", 0)));
        shadowOf(nm).getNotification(256).contentIntent.send();
        idle();
        assertEquals("http://localhost/new.apk", shadowOf(app).getNextStartedActivity().getDataString());

        nm.cancelAll();
        // With overlay permission, the check shows a PromptDialog and no notice 256; its button,
        // found by the notification_update text, opens the same URL.
        ShadowSettings.setCanDrawOverlays(true);
        UpdateChecker.getInstance().checkUpdate(app);
        await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        // Reset right after the dialog appears, because the setting is static.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(DateUtils.isToday(PreferenceManager.getLong("last_check_dialog_time", 0)));
        assertNull(shadowOf(nm).getNotification(256));
        ArrayList<View> buttons = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons,
                app.getString(R.string.notification_update), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        idle();
        assertEquals("http://localhost/new.apk", shadowOf(app).getNextStartedActivity().getDataString());
        server.shutdown();
    }

    @Test
    public void networkNoticeForAnAppWithoutLabelIsNotPosted() throws Exception {
        // An empty label: the package name is stored, but notice 1024 must still be absent after
        // half a second.
        TestApps.install(PKG, "", 0, 0);
        NotificationHelper.getInstance().sendNetWorkOccupantNotification(PKG);
        await(() -> PKG.equals(PreferenceManager.getString("network_high_use_package_name", "")));
        Thread.sleep(500);
        assertNull(shadowOf(nm).getNotification(1024));
    }

    @Test
    public void homeKeyFinishesTheBoostPageButRecentAppsDoesNot() {
        Activity boost = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        // The "recentapps" reason must not finish the boost page; "homekey" must.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(boost.isFinishing());
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(boost.isFinishing());
    }

    @Test
    public void installReferrerSavesChannelAndSubChannel() {
        // The referrer is percent-encoded, and its channel and sub_ch values must be stored under
        // keys of the same names.
        send(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dplay%26channel%3Dpromo%26sub_ch%3Dbanner"));
        assertEquals("promo", PreferenceManager.getString("channel", ""));
        assertEquals("banner", PreferenceManager.getString("sub_ch", ""));
    }

    @Test
    public void passiveBaseTimeWindow() {
        NotificationScheduler scheduler = NotificationScheduler.getInstance();
        // At 07:00 the base time lands 9 to 12 hours after midnight, and three passive alarms are
        // set.
        localTime(7);
        scheduler.onEventAsync(new PeriodicCheckEvent());
        long base = PreferenceManager.getLong("passive_base_time", 0) - DateUtils.getTodayZeroTime();
        assertTrue(base >= 9 * 3600000L && base <= 12 * 3600000L);
        assertEquals(3, passiveAlarms().size());

        // The alarms are cancelled and the base time reset, so the 22:00 check starts over.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) am.cancel(alarm.operation);
        PreferenceManager.setLong("passive_base_time", 0);
        localTime(22);
        long now = System.currentTimeMillis();
        scheduler.onEventAsync(new PeriodicCheckEvent());
        // At 22:00 the base time is set to about now, within 1 s, and no passive alarm is
        // scheduled.
        assertTrue(PreferenceManager.getLong("passive_base_time", 0) - now < 1000);
        assertEquals(0, passiveAlarms().size());
    }

    @Test
    public void hotDotChoiceAndTimeWindow() {
        // false at 10:00 and true at 15:00. The feature goes from 1 to 16 after a junk clean and
        // to 0 after a security scan; a hot dot shown just now, or a time of 23:00, turns it off.
        assertFalse(HotDotHelper.shouldShowHotDot());
        localTime(15);
        assertTrue(HotDotHelper.shouldShowHotDot());
        assertEquals(1, HotDotHelper.getHotDotFeature());
        PreferenceManager.setLong("last_junk_clean", System.currentTimeMillis());
        assertEquals(16, HotDotHelper.getHotDotFeature());
        // With feature 16, the back intent's jump_target is 2.
        assertEquals(2, HotDotHelper.getBackDestIntent(app).getIntExtra("jump_target", -1));
        PreferenceManager.setLong("last_security_scan", System.currentTimeMillis());
        assertEquals(0, HotDotHelper.getHotDotFeature());
        PreferenceManager.setLong("last_show_hot_dot_time", System.currentTimeMillis());
        assertFalse(HotDotHelper.shouldShowHotDot());
        PreferenceManager.setLong("last_show_hot_dot_time", 0);
        localTime(23);
        assertFalse(HotDotHelper.shouldShowHotDot());
    }

    private NotificationScheduler startWorkService() throws Exception {
        // The service's scheduler may appear after create() returns, so the static instance is
        // polled before getInstance() is called.
        start(LionWorkService.class);
        await(() -> field(NotificationScheduler.class, null, "instance") != null);
        return NotificationScheduler.getInstance();
    }

    private <T extends Service> T start(Class<T> cls) {
        // Only create() is run; the controller is kept so tearDown can destroy the service.
        ServiceController<T> c = Robolectric.buildService(cls).create();
        services.add(c);
        return c.get();
    }

    /** Waits for notice id and names the screen it opens. */
    private String opens(int id) throws Exception {
        await(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    private static Intent battery(int level) {
        // With scale 100, level is a percent.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100);
    }

    /** Answers /update with the body (404 elsewhere); the app's base URL points here. */
    private static MockWebServer updateServer(final String body) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setResponseCode(r.getPath().equals("/update") ? 200 : 404).setBody(body);
            }
        });
        server.start();
        System.setProperty("server.base.url", server.url("/").toString().replaceAll("/$", ""));
        return server;
    }

    /** The local time of day becomes hour:00 now, through the default time zone's offset. */
    private static void localTime(int hour) {
        // The zone offset is the hour wanted minus the UTC time of day, folded into ±12 h and
        // rounded to whole minutes. For example, at 03:30 UTC with hour 10 the offset is 6.5 h,
        // giving GMT+06:30. At 20:00 UTC the offset is 14 h, which folds to −10 h, giving
        // GMT−10:00; both read as 10:00 local.
        long day = 86400000L;
        long offset = Math.floorMod(hour * 3600000L - System.currentTimeMillis() % day, day);
        int minutes = Math.round((offset > day / 2 ? offset - day : offset) / 60000f);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    private void send(Intent intent) {
        // Idling after the broadcast lets the receivers run before the test checks anything.
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, pumping the looper each time: about 20 s. A last
     * check then fails with a message.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Reads a field; with set given, then sets the static field to set[0]. */
    private static Object field(Class<?> c, Object owner, String name, Object... set) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object value = f.get(owner);
        if (set.length > 0) f.set(null, set[0]);
        return value;
    }

    /**
     * Alarms with interval 0 are one-shot passive ones; the daily ones use INTERVAL_DAY.
     */
    private List<ScheduledAlarm> passiveAlarms() {
        List<ScheduledAlarm> passive = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.interval == 0) passive.add(alarm);
        }
        return passive;
    }

}
