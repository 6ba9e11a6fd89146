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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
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
import com.dalrotor.scannertool.locker.BatteryInstantManager;
import com.dalrotor.scannertool.locker.CleanListManager;
import com.dalrotor.scannertool.locker.JunkPreScanManager;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.TimestampHolder;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The tool jobs (boost, junk clean, battery save, CPU cooler, real-time battery), each started the way the
 * app starts it. The ps/top stand-ins (src/test/resources/bin, first on PATH) print what writeProc wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsJobsTest.KillRecorder.class)
public class ToolsJobsTest {
    static final String ALPHA = "com.example.alpha", BETA = "com.example.beta", GAMMA = "com.example.gamma";
    static final String PS_HEADER = "USER      PID   PPID  VSIZE  RSS   WCHAN              PC  NAME\n";
    static final String TOP_HEADER = "User 35%, System 6%, IOW 0%, IRQ 0%\n\n"
            + "  PID USER     PR  NI CPU% S  #THR     VSS     RSS PCY Name\n";

    /** Records every package stopped through ActivityManager. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        static final List<String> killed = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
        }
    }

    Context app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationEx.getInstance();
        resetTools();
    }

    /** Fresh tool state, with ALPHA, BETA and GAMMA installed. */
    static void resetTools() throws Exception {
        Context app = ApplicationEx.getInstance();
        // Process-wide singletons outlive Robolectric's per-test application: start them afresh.
        RealTimeStatsManager.getInstance(app).stopRealTimeStats();
        for (Class<?> c : new Class<?>[]{MemoryCleaner.class, JunkScanManager.class, JunkPreScanManager.class,
                RealTimeStatsManager.class, BatteryInstantManager.class, NotificationHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String key : new String[]{"last_boost_time", "last_junk_clean", "last_half_junk_clean",
                "last_battery_save", "last_cooler_time", "last_notification_battery_drain_time"}) {
            PreferenceManager.setLong(key, 0);
        }
        PreferenceManager.setInt("notification_battery_drain_count", 0);
        PreferenceManager.setKeepTemperature(0);
        CleanListManager.excludedApps.clear();
        KillRecorder.killed.clear();
        for (String pkg : new String[]{ALPHA, BETA, GAMMA}) {
            install(pkg);
        }
    }

    @After
    public void tearDown() {
        writeProc("ps", null);
        writeProc("top", null);
    }

    static void install(String pkg) {
        Context app = ApplicationEx.getInstance();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF00C858));
    }

    /** What the ps or top stand-in prints; null: nothing. */
    static void writeProc(String command, String text) {
        File file = new File(System.getenv("PROC_STUB_DIR"), command + ".txt");
        if (text == null) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String psLine(String pkg, int pid) {
        return "u0_a" + (pid % 100) + "    " + pid + "  310   1564432 61200 SyS_epoll_ 0000000000 S " + pkg + "\n";
    }

    static void writeThreeApps() {
        writeProc("ps", PS_HEADER + psLine(ALPHA, 2101) + psLine(BETA, 2102) + psLine(GAMMA, 2103));
        writeProc("top", TOP_HEADER
                + " 2101 u0_a61   10 -10  21% S    40 1710432K 120400K  fg " + ALPHA + "\n"
                + " 2102 u0_a62   10 -10   9% S    22 1600000K  80000K  bg " + BETA + "\n"
                + " 2103 u0_a63   10 -10   4% S    18 1500000K  60000K  bg " + GAMMA + "\n");
    }

    /** Lets real threads and the paused main looper run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    <T extends Activity> ActivityController<T> startFrom(BroadcastReceiver receiver, Intent intent, Class<T> cls) {
        receiver.onReceive(app, intent);
        Intent started = shadowOf(ApplicationEx.getInstance()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean recent(String key) {
        return System.currentTimeMillis() - PreferenceManager.getLong(key, 0) < 60000;
    }

    @Test
    public void boostStopsAppsShowsResultAndWithin30MinutesShowsItAtOnce() throws Exception {
        writeThreeApps();
        final ShortcutActivity boost = startFrom(new BoostActionReceiver(), new Intent(), ShortcutActivity.class).get();
        waitFor(() -> text(boost, R.id.tvAppOptimization).length() > 0 && KillRecorder.killed.size() == 3);
        assertEquals(new HashSet<String>(Arrays.asList(ALPHA, BETA, GAMMA)), new HashSet<String>(KillRecorder.killed));
        assertTrue(text(boost, R.id.tvAppOptimization).matches("Memory boosted by [2-6]%"));
        assertTrue(recent("last_boost_time"));

        ShortcutActivity again = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.linAdView).getVisibility());
        assertEquals(app.getString(R.string.best_performance), text(again, R.id.tvAppOptimization));
    }

    @Test
    public void junkPageFindsAndDeletesCacheAndTemporaryFiles() throws Exception {
        File[] junk = {new File(app.getCacheDir(), "img/a.bin"), new File(app.getExternalCacheDir(), "b.bin"),
                new File(app.getFilesDir(), "c.tmp")};
        File kept = new File(app.getFilesDir(), "data.db");
        for (File file : new File[]{junk[0], junk[1], junk[2], kept}) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1024]);
            }
        }
        ActivityController<JunkCleanActivity> controller = startFrom(new CleanActionReceiver(), new Intent(), JunkCleanActivity.class);
        final JunkCleanActivity page = controller.get();
        assertTrue(JunkCleanActivity.isRunning);
        final Button clean = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> clean.isEnabled());
        assertEquals("3.0 KB", text(page, R.id.tv_headline));

        clean.performClick();
        waitFor(() -> text(page, R.id.tv_summary).equals(app.getString(R.string.junk_cleaned)));
        for (File file : junk) {
            assertFalse(file.exists());
        }
        assertTrue(kept.exists());
        assertTrue(recent("last_junk_clean"));
        controller.pause().stop().destroy();
        assertFalse(JunkCleanActivity.isRunning);
    }

    public static class JunkNotice {
        volatile TimestampHolder event;

        public void onEvent(TimestampHolder event) {
            this.event = event;
        }
    }

    @Test
    public void junkPreScanPostsTheSizeForTheJunkNotice() throws Exception {
        File file = new File(app.getCacheDir(), "x.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        final JunkNotice notice = new JunkNotice();
        EventBus.getDefault().register(notice);
        try {
            JunkPreScanManager.getInstance().tryPreScanJunk();
            waitFor(() -> notice.event != null);
        } finally {
            EventBus.getDefault().unregister(notice);
        }
        assertEquals(4096, notice.event.timestamp);
        assertEquals(4096, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
    }

    @Test
    public void batterySaveStopsAllButTheAppKept() throws Exception {
        writeThreeApps();
        final BatterySaveActivity page = startFrom(new BatteryActionReceiver(), new Intent(), BatterySaveActivity.class).get();
        final Button save = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> save.isEnabled());
        ListView list = (ListView) page.findViewById(R.id.lv_apps);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            if (((ItemInfo) list.getAdapter().getItem(i)).name.equals(BETA)) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(BETA, CleanListManager.excludedApps.iterator().next().name);

        save.performClick();
        waitFor(() -> recent("last_battery_save"));
        assertEquals(new HashSet<String>(Arrays.asList(ALPHA, GAMMA)), new HashSet<String>(KillRecorder.killed));
        assertEquals(app.getString(R.string.battery_save_done, 2), text(page, R.id.tv_summary));
    }

    @Test
    public void coolerListsTopCpuAppsStopsThemAndKeepsTimeAndTemperature() throws Exception {
        writeThreeApps();
        Intent tile = new Intent("com.dalrotor.scannertool.action.CPU").putExtra("org_temperature", 43);
        final CpuUsageListActivity page = startFrom(new CpuCoolActionReceiver(), tile, CpuUsageListActivity.class).get();
        assertEquals("43°C", text(page, R.id.tv_headline));
        final Button cool = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> cool.isEnabled());
        ListView list = (ListView) page.findViewById(R.id.lv_apps);
        assertEquals(3, list.getAdapter().getCount());
        ItemInfo top = (ItemInfo) list.getAdapter().getItem(0);
        assertEquals(ALPHA, top.name);
        assertEquals(21, top.count);

        cool.performClick();
        waitFor(() -> recent("last_cooler_time"));
        assertEquals(new HashSet<String>(Arrays.asList(ALPHA, BETA, GAMMA)), new HashSet<String>(KillRecorder.killed));
        assertEquals(43, PreferenceManager.getKeepTemperature());
    }

    @Test
    public void realTimeBatteryListsItemsAndRaisesTheDrainNotice() throws Exception {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ALPHA, now - 8 * 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(ALPHA, now - 2 * 60000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent(BETA, now - 2 * 60000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Two notices already today: this is the third and last.
        PreferenceManager.setInt("notification_battery_drain_count", 2);
        PreferenceManager.setLong("last_notification_battery_drain_time", now);

        ActivityController<BatteryInstantActivity> controller = Robolectric.buildActivity(BatteryInstantActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lv_apps);
        waitFor(() -> list.getAdapter().getCount() == 2);
        ItemInfo first = (ItemInfo) list.getAdapter().getItem(0);
        assertEquals(ALPHA, first.name);
        assertEquals(60, first.count);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(512) != null);
        assertEquals(3, PreferenceManager.getInt("notification_battery_drain_count", 0));
        controller.pause().stop().destroy();
    }
}
