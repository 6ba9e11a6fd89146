/*
 * Drives the app's tool screens end to end under Robolectric: most tests start a screen through
 * its broadcast receiver, feed it a process listing through the ps or top text files that proc()
 * writes, and then check the packages stopped, the screen text and the saved preferences.
 * KillRecorder replaces ActivityManager so that every stop request is collected in one static
 * list. setUp clears the singletons and the stored timestamps, so tests do not depend on their
 * order, and tearDown removes both listing files. waitFor advances the paused main looper while
 * worker threads run. The last tests call private ShortcutActivity members by reflection to check
 * its percent tiers and duration.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.batterystats.core.RealTimeStatsManager;
import com.dalrotor.scannertool.activity.BatteryInstantActivity;
import com.dalrotor.scannertool.activity.BatterySaveActivity;
import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.broadcast.BatteryActionReceiver;
import com.dalrotor.scannertool.broadcast.BoostActionReceiver;
import com.dalrotor.scannertool.broadcast.CleanActionReceiver;
import com.dalrotor.scannertool.broadcast.CpuCoolActionReceiver;
import com.dalrotor.scannertool.locker.AppInfoManager;
import com.dalrotor.scannertool.locker.BatteryInstantManager;
import com.dalrotor.scannertool.locker.CleanListManager;
import com.dalrotor.scannertool.locker.JunkPreScanManager;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.TimestampHolder;
import com.dalrotor.scannertool.model.pojo.AppInfo;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.util.ProcessUtil;
import com.garbage.api.JunkScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/** The tool jobs as the app starts them, then their rules. The ps/top stand-ins print what proc() wrote. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsTest.KillRecorder.class)
public class ToolsTest {
    /**
     * install() uses the last dotted segment as the label, so these install as "alpha", "beta" and
     * "maps".
     */
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta", GAMMA = "com.example.maps";
    static final String UI = "com.android.systemui";

    /** Records every package stopped through ActivityManager. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * A copy-on-write list, because kills are added from the app's worker threads while
         * waitFor reads the size on the test thread.
         */
        static final List<String> killed = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Only the name is recorded; super is not called, so no process state changes.
            killed.add(packageName);
        }
    }

    /**
     * EventBus subscriber for the junk pre-scan result: greenrobot EventBus finds onEvent by its
     * name and parameter type, and the field is volatile because it is set on the posting thread
     * and polled on the test thread.
     */
    public static class JunkNotice {
        volatile TimestampHolder event;

        public void onEvent(TimestampHolder event) {
            this.event = event;
        }
    }

    /**
     * Captured when each test instance is built, so it is the application of the current test.
     */
    Context app = ApplicationEx.getInstance();

    @Before
    public void setUp() throws Exception {
        // Process-wide singletons outlive Robolectric's per-test application: start them afresh.
        RealTimeStatsManager.getInstance(app).stopRealTimeStats();
        // Each class keeps its singleton in a static field named instance; setting it to null
        // makes the next getInstance build a new one. The stats manager is stopped first, while
        // the old instance can still be reached.
        for (Class<?> c : new Class<?>[]{AppInfoManager.class, MemoryCleaner.class, JunkScanManager.class,
                JunkPreScanManager.class, RealTimeStatsManager.class, BatteryInstantManager.class, NotificationHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // With these at 0, recent() is false and no cooldown from an earlier test hides a result,
        // such as the boost page showing its stored result at once.
        for (String key : new String[]{"last_boost_time", "last_junk_clean", "last_half_junk_clean",
                "last_battery_save", "last_cooler_time", "last_notification_battery_drain_time"}) {
            PreferenceManager.setLong(key, 0);
        }
        PreferenceManager.setInt("notification_battery_drain_count", 0);
        PreferenceManager.setKeepTemperature(0);
        // Exclusions are static and survive between tests; the battery save test relies on
        // starting with an empty set.
        CleanListManager.excludedApps.clear();
        JunkCleanActivity.isRunning = false;
        // Cleared so that assertKilled compares only this test's stops.
        KillRecorder.killed.clear();
        // Installed: this app and three others, so the boost page's icons take one round.
        install(ALPHA, BETA, GAMMA);
    }

    /**
     * Each package is installed with a label taken from its last segment, for example
     * "com.example.maps" becomes "maps".
     */
    void install(String... packages) {
        for (String pkg : packages) {
            TestApps.install(pkg, pkg.substring(pkg.lastIndexOf('.') + 1), 0, 0);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Passing null only deletes, so no listing leaks into the next test.
        proc("ps", null);
        proc("top", null);
    }

    /** Sets what the ps or top stand-in prints (null: nothing). */
    static void proc(String command, String text) throws Exception {
        File file = new File(System.getenv("PROC_STUB_DIR"), command + ".txt");
        // Deleting first means null leaves no file at all, and a new text never appends to an old
        // one.
        file.delete();
        if (text != null) {
            // Creates the stub directory on the first write.
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(text);
            }
        }
    }

    /**
     * Builds ps output: a header, an init row, one row per package with pids counting up from
     * 2101, then the ps process itself. For example, ps(ALPHA, BETA) gives pid 2101 for alpha and
     * 2102 for beta, with users u0_a1 and u0_a2.
     */
    static String ps(String... packages) {
        StringBuilder out = new StringBuilder("USER      PID   PPID  VSIZE  RSS   WCHAN              PC  NAME\n"
                + "root      1     0     10632  772   SyS_epoll_ 0000000000 S /init\n");
        int pid = 2100;
        for (String pkg : packages) {
            pid++;
            out.append("u0_a" + (pid % 100) + "    " + pid + "  310   1564432 61200 SyS_epoll_ 0000000000 S " + pkg + "\n");
        }
        // The final row is the ps command itself, so the parser sees a process that is not an app.
        return out + "u0_a61    2200  2101  8844   1280  0          0000000000 R ps\n";
    }

    /**
     * Builds top output; each row is "cpu name", and pids start at 2101. For example, "21
     * com.example.alpha" as the first row gives " 2101 u0_a61 10 -10 21% S ... fg
     * com.example.alpha".
     */
    static String top(String... rows) {
        StringBuilder out = new StringBuilder("User 35%, System 6%, IOW 0%, IRQ 0%\n\n"
                + "  PID USER     PR  NI CPU% S  #THR     VSS     RSS PCY Name\n");
        int pid = 2100;
        for (String row : rows) {
            // The row is split on single spaces and only the first two pieces are used, so a row
            // needs exactly one space between the percent and the name.
            String[] cpuAndName = row.split(" ");
            out.append(" " + (++pid) + " u0_a61   10 -10  " + cpuAndName[0] + "% S  40 1710432K 120400K  fg " + cpuAndName[1] + "\n");
        }
        return out.toString();
    }

    /** Lets real threads and the paused main looper run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 100 ms of looper time plus 20 ms of real sleep: about 10 s of real
        // waiting before the test fails.
        for (int i = 0; i < 500; i++) {
            // idleFor moves the paused looper's clock forward, so delayed posts and animations run
            // as well as queued work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    <T extends Activity> T startFrom(BroadcastReceiver receiver, Intent intent, Class<T> cls) {
        receiver.onReceive(app, intent);
        Intent started = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only when the stored time is under 60 s old; a key left at 0 by setUp counts as old.
     */
    static boolean recent(String key) {
        return System.currentTimeMillis() - PreferenceManager.getLong(key, 0) < 60000;
    }

    /**
     * Compared as sets: order and repeated stops do not matter, but a missing or extra package
     * fails.
     */
    static void assertKilled(String... packages) {
        assertEquals(new HashSet<String>(Arrays.asList(packages)), new HashSet<String>(KillRecorder.killed));
    }

    /**
     * Three listed apps are stopped, and the percent must fall in the 2–6 tier that
     * boostPercentTiers gives for 1–3 apps. A second page opened right after the boost shows
     * best_performance at once.
     */
    @Test
    public void boostStopsAppsShowsResultAndWithin30MinutesShowsItAtOnce() throws Exception {
        proc("ps", ps(ALPHA, BETA, GAMMA));
        final ShortcutActivity boost = startFrom(new BoostActionReceiver(), new Intent(), ShortcutActivity.class);
        waitFor(() -> text(boost, R.id.tvAppOptimization).length() > 0 && KillRecorder.killed.size() == 3);
        assertKilled(ALPHA, BETA, GAMMA);
        assertTrue(text(boost, R.id.tvAppOptimization).matches("Memory boosted by [2-6]%"));
        assertTrue(recent("last_boost_time"));

        ShortcutActivity again = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        assertEquals(app.getString(R.string.best_performance), text(again, R.id.tvAppOptimization));
        // the result slides up into view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1.5 s of looper time the slide-up has ended, so the result must have a height and
        // lie fully inside the window.
        View result = again.findViewById(R.id.tvAppOptimization);
        int[] at = new int[2];
        result.getLocationOnScreen(at);
        assertTrue(result.getHeight() > 0 && at[1] > 0 && at[1] + result.getHeight() < again.getWindow().getDecorView().getHeight());
    }

    /**
     * Three files of 1024 bytes each, in the cache, external cache and files directories, add up
     * to the 3.0 KB headline.
     */
    @Test
    public void junkPageFindsAndDeletesCacheAndTemporaryFiles() throws Exception {
        File[] junk = {new File(app.getCacheDir(), "img/a.bin"), new File(app.getExternalCacheDir(), "b.bin"),
                new File(app.getFilesDir(), "c.tmp")};
        for (File file : junk) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1024]);
            }
        }
        // Set to 1 before cleaning; the clean must reset it to 0.
        PreferenceManager.setInt("last_hot_dot_feature", 1);
        final JunkCleanActivity page = startFrom(new CleanActionReceiver(), new Intent(), JunkCleanActivity.class);
        final Button clean = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> clean.isEnabled());
        assertEquals("3.0 KB", text(page, R.id.tv_headline));

        clean.performClick();
        waitFor(() -> text(page, R.id.tv_summary).equals(app.getString(R.string.junk_cleaned)));
        for (File file : junk) {
            assertFalse(file.exists());
        }
        assertTrue(recent("last_junk_clean"));
        assertEquals(0, PreferenceManager.getInt("last_hot_dot_feature", -1));
    }

    /**
     * A single 4096-byte cache file; the posted TimestampHolder carries the found size in its
     * timestamp field.
     */
    @Test
    public void junkPreScanPostsTheSizeForTheJunkNotice() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "x.bin"))) {
            out.write(new byte[4096]);
        }
        final JunkNotice notice = new JunkNotice();
        EventBus.getDefault().register(notice);
        try {
            JunkPreScanManager.getInstance().tryPreScanJunk();
            // Unregistered in finally, so a timeout cannot leave the subscriber attached to the
            // shared default bus.
            waitFor(() -> notice.event != null);
        } finally {
            EventBus.getDefault().unregister(notice);
        }
        assertEquals(4096, notice.event.timestamp);
    }

    /**
     * A click on list position 1 excludes BETA, so the save stops only ALPHA and GAMMA, and the
     * summary is formatted with the count 2.
     */
    @Test
    public void batterySaveStopsAllButTheAppKept() throws Exception {
        proc("ps", ps(ALPHA, BETA, GAMMA));
        final BatterySaveActivity page = startFrom(new BatteryActionReceiver(), new Intent(), BatterySaveActivity.class);
        final Button save = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> save.isEnabled());
        ListView list = (ListView) page.findViewById(R.id.lv_apps);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(BETA, CleanListManager.excludedApps.iterator().next().name);

        save.performClick();
        waitFor(() -> recent("last_battery_save"));
        assertKilled(ALPHA, GAMMA);
        assertEquals(app.getString(R.string.battery_save_done, 2), text(page, R.id.tv_summary));
    }

    /**
     * Of the five top rows, systemui is dropped and alpha's ":push" row merges into alpha, which
     * keeps the 21 from its first row; beta and gamma follow, giving three entries. The headline
     * takes 43 from the intent's org_temperature extra, and the cooling keeps it.
     */
    @Test
    public void coolerListsTopCpuAppsStopsThemAndKeepsTimeAndTemperature() throws Exception {
        install(UI);
        proc("top", top("30 " + UI, "21 " + ALPHA, "12 " + ALPHA + ":push", "9 " + BETA, "4 " + GAMMA));
        Intent tile = new Intent("com.dalrotor.scannertool.action.CPU").putExtra("org_temperature", 43);
        CpuUsageListActivity page = startFrom(new CpuCoolActionReceiver(), tile, CpuUsageListActivity.class);
        assertEquals("43°C", text(page, R.id.tv_headline));
        final Button cool = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> cool.isEnabled());
        ListView list = (ListView) page.findViewById(R.id.lv_apps);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(ALPHA, ((ItemInfo) list.getAdapter().getItem(0)).name);
        assertEquals(21, ((ItemInfo) list.getAdapter().getItem(0)).count);

        cool.performClick();
        waitFor(() -> recent("last_cooler_time"));
        assertKilled(ALPHA, BETA, GAMMA);
        assertEquals(43, PreferenceManager.getKeepTemperature());
    }

    @Test
    public void realTimeBatteryListsItemsAndRaisesTheDrainNotice() throws Exception {
        long now = System.currentTimeMillis();
        // Alpha is in the foreground from 8 to 2 minutes ago and beta from 2 minutes ago onward;
        // the list must hold both, with alpha first.
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ALPHA, now - 8 * 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(ALPHA, now - 2 * 60000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent(BETA, now - 2 * 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Two notices already today: this is the third and last of the day.
        PreferenceManager.setInt("notification_battery_drain_count", 2);
        PreferenceManager.setLong("last_notification_battery_drain_time", now);

        ActivityController<BatteryInstantActivity> controller = Robolectric.buildActivity(BatteryInstantActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lv_apps);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(ALPHA, ((ItemInfo) list.getAdapter().getItem(0)).name);
        assertEquals(60, ((ItemInfo) list.getAdapter().getItem(0)).count);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(512) != null);
        assertEquals(3, PreferenceManager.getInt("notification_battery_drain_count", 0));
        NotificationHelper.getInstance().sendBatteryDrainFastNotification(BETA);
        assertEquals(3, PreferenceManager.getInt("notification_battery_drain_count", 0));
        // Taking the page through pause, stop and destroy ends its sampling before the next test.
        controller.pause().stop().destroy();
    }

    /**
     * A Turkish default locale changes the case mapping of i and I, so the lookup must still match
     * the name. The top rows give alpha pid 2102, and the result carries that pid in uid and its
     * 21% in versionCode.
     */
    @Test
    public void cpuOfANamedAppIsReadFromTopInATurkishLocale() throws Exception {
        proc("top", top("30 " + UI, "21 " + ALPHA));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            AppInfo info = ProcessUtil.getRealTimeCpuInfoForName(ALPHA);
            assertEquals(2102, info.uid);
            assertEquals(21, info.versionCode);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Fills the list field with size entries, then calls the method. */
    private static Object call(ShortcutActivity boost, String field, int size, String method) throws Exception {
        Field f = ShortcutActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        ((List) f.get(boost)).clear();
        ((List) f.get(boost)).addAll(Collections.nCopies(size, field.equals("packageList") ? "p" : new ItemInfo()));
        Method m = ShortcutActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(boost);
    }

    /**
     * Each tier is {apps, min, max}: 0 apps give 0, 1–3 give 2–6, 4–8 give 7–11, and 9 or more
     * give 12–16. Each count is sampled 30 times because the percent is random.
     */
    @Test
    public void boostPercentTiersFollowTheStoppedAppCount() throws Exception {
        ShortcutActivity boost = Robolectric.buildActivity(ShortcutActivity.class).get();
        int[][] tiers = {{0, 0, 0}, {1, 2, 6}, {3, 2, 6}, {4, 7, 11}, {8, 7, 11}, {9, 12, 16}, {30, 12, 16}};
        for (int[] tier : tiers) {
            for (int i = 0; i < 30; i++) {
                int percent = (Integer) call(boost, "cleanableItems", tier[0], "randomBoostPercent");
                assertTrue(tier[0] + " apps: " + percent, percent >= tier[1] && percent <= tier[2]);
            }
        }
    }

    @Test
    public void boostDurationIsASecondPerWholeFourAppsPlusHalfASecond() throws Exception {
        ShortcutActivity boost = Robolectric.buildActivity(ShortcutActivity.class).get();
        assertEquals(3500, ((Long) call(boost, "packageList", 13, "getBoostDuration")).intValue());
    }

    @Test
    public void cleanListDropsProtectedDuplicateUninstalledAndNonAppProcesses() throws Exception {
        install(UI);
        proc("ps", ps(ALPHA, ALPHA + ":push", BETA + ":remote", UI, "com.example.gone", "ps"));
        List<String> names = new ArrayList<String>();
        for (ItemInfo item : MemoryCleaner.getInstance().getCanCleanList(true, true)) {
            names.add(item.name);
        }
        assertEquals(Arrays.asList(ALPHA, BETA), names);
        assertEquals(4, MemoryCleaner.getInstance().getCanCleanList(false, false).size());
    }

    @Test
    public void coolerTakesTheBatteryTemperatureWithoutTheTileOneAndKeepsItHalfAnHour() throws Exception {
        // With no tile extra, the page reads the sticky battery broadcast's temperature: 385 shows
        // as 38°C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));
        assertEquals("38°C", text(Robolectric.buildActivity(CpuUsageListActivity.class).setup().get(), R.id.tv_headline));
        // Read back from storage only while the cooling is under 30 minutes old.
        for (int minutes : new int[]{29, 31}) {
            // At 29 minutes the stored 38 is returned; at 31 minutes the result is 0.
            PreferenceManager.setKeepTemperature(0);
            PreferenceManager.setInt("last_cooler_temp", 38);
            PreferenceManager.setLong("last_cooler_time", System.currentTimeMillis() - minutes * 60000L);
            assertEquals(minutes < 30 ? 38 : 0, PreferenceManager.getKeepTemperature());
        }
    }
}
