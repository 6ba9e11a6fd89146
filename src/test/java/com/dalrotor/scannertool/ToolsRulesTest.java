package com.dalrotor.scannertool;

import static com.dalrotor.scannertool.ToolsJobsTest.ALPHA;
import static com.dalrotor.scannertool.ToolsJobsTest.BETA;
import static com.dalrotor.scannertool.ToolsJobsTest.psLine;
import static com.dalrotor.scannertool.ToolsJobsTest.text;
import static com.dalrotor.scannertool.ToolsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Button;

import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.pojo.ItemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the tool jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {

    @Before
    public void setUp() throws Exception {
        ToolsJobsTest.resetTools();
    }

    @After
    public void tearDown() {
        ToolsJobsTest.writeProc("ps", null);
    }

    private static Object call(ShortcutActivity activity, String field, int size, String method) throws Exception {
        Field f = ShortcutActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        ((List) f.get(activity)).clear();
        ((List) f.get(activity)).addAll(Collections.nCopies(size, field.equals("packageList") ? "p" : new ItemInfo()));
        Method m = ShortcutActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(activity);
    }

    @Test
    public void boostPercentTiersFollowTheCleanedAppCount() throws Exception {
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
    public void boostDurationIsAWholeSecondPerFourAppsPlusHalfASecond() throws Exception {
        ShortcutActivity boost = Robolectric.buildActivity(ShortcutActivity.class).get();
        int[][] cases = {{3, 500}, {4, 1500}, {7, 1500}, {12, 3500}, {13, 3500}};
        for (int[] c : cases) {
            assertEquals(c[1], ((Long) call(boost, "packageList", c[0], "getBoostDuration")).intValue());
        }
    }

    @Test
    public void cleanListDropsProtectedDuplicateUninstalledAndNonAppProcesses() {
        ToolsJobsTest.install("com.android.systemui");
        ToolsJobsTest.writeProc("ps", ToolsJobsTest.PS_HEADER
                + "root      1     0     10632  772   SyS_epoll_ 0000000000 S /init\n"
                + psLine(ALPHA, 2101) + psLine(ALPHA + ":push", 2111) + psLine(BETA + ":remote", 2120)
                + psLine("com.android.systemui", 900) + psLine("com.example.gone", 2130) + psLine("ps", 2140));
        List<String> names = new ArrayList<String>();
        for (ItemInfo item : MemoryCleaner.getInstance().getCanCleanList(true, true)) {
            names.add(item.name);
        }
        assertEquals(Arrays.asList(ALPHA, BETA), names);
        assertEquals(4, MemoryCleaner.getInstance().getCanCleanList(false, false).size());
    }

    @Test
    public void coolerWithoutTileTemperatureKeepsTheBatteryTemperatureForHalfAnHour() throws Exception {
        ApplicationEx.getInstance().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));
        final CpuUsageListActivity page = Robolectric.buildActivity(CpuUsageListActivity.class).setup().get();
        assertEquals("38°C", text(page, R.id.tv_headline));
        final Button cool = (Button) page.findViewById(R.id.btn_action);
        waitFor(() -> cool.isEnabled());
        cool.performClick();
        waitFor(() -> PreferenceManager.getLong("last_cooler_time", 0) > 0);
        assertEquals(38, PreferenceManager.getKeepTemperature());

        // Kept in memory until its timer clears it; from storage only while the cooling is under 30 minutes old.
        PreferenceManager.setKeepTemperature(0);
        PreferenceManager.setInt("last_cooler_temp", 38);
        PreferenceManager.setLong("last_cooler_time", System.currentTimeMillis() - 29 * 60000);
        assertEquals(38, PreferenceManager.getKeepTemperature());
        PreferenceManager.setKeepTemperature(0);
        PreferenceManager.setInt("last_cooler_temp", 38);
        PreferenceManager.setLong("last_cooler_time", System.currentTimeMillis() - 31 * 60000);
        assertEquals(0, PreferenceManager.getKeepTemperature());
    }

    @Test
    public void drainNoticeAtMostThreeADay() {
        PreferenceManager.setInt("notification_battery_drain_count", 3);
        PreferenceManager.setLong("last_notification_battery_drain_time", System.currentTimeMillis());
        NotificationHelper.getInstance().sendBatteryDrainFastNotification(ALPHA);
        assertEquals(3, PreferenceManager.getInt("notification_battery_drain_count", 0));

        PreferenceManager.setLong("last_notification_battery_drain_time", System.currentTimeMillis() - 2 * 86400000L);
        NotificationHelper.getInstance().sendBatteryDrainFastNotification(ALPHA);
        assertEquals(1, PreferenceManager.getInt("notification_battery_drain_count", 0));
    }
}
