package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dalrotor.scannertool.activity.BatterySaveActivity;
import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.locker.BatteryMonitor;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.NotificationScheduler;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ReceiverManager;
import com.dalrotor.scannertool.locker.WifiCheckManager;
import com.dalrotor.scannertool.model.event.PeriodicCheckEvent;
import com.dalrotor.scannertool.service.ForegroundToolBarService;
import com.dalrotor.scannertool.service.LionWorkService;
import com.dalrotor.scannertool.task.TaskScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    private Application app;
    private NotificationManager nm;
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // App singletons outlive each test's application in this JVM: these paths get fresh ones.
        for (Class<?> c : new Class<?>[]{NotificationHelper.class, NotificationScheduler.class,
                WifiCheckManager.class, BatteryMonitor.class}) {
            Object old = field(c, null, "instance");
            if (old != null && EventBus.getDefault().isRegistered(old)) EventBus.getDefault().unregister(old);
            setField(c, "instance", null);
        }
        EventBus.getDefault().removeAllStickyEvents();
        if (!shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")))) {
            setField(ReceiverManager.class, "instance", null);
            ReceiverManager.getInstance();
        }
        setField(PreferenceManager.class, "preferences", app.getSharedPreferences("upkeep", 0));
        localTime(10, 0);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services) c.destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void appStartStartsServicesAndToolbarTilesOpenTheirScreens() throws Exception {
        List<String> started = new ArrayList<>();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) started.add(s.getComponent().getShortClassName());
        assertTrue(started.toString(), started.contains(".service.LionWorkService"));
        assertTrue(started.toString(), started.contains(".service.ForegroundToolBarService"));

        ForegroundToolBarService service = start(ForegroundToolBarService.class);
        await(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View bar = n.contentView.apply(app, new FrameLayout(app));
        int[] tiles = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security,
                R.id.layout_battery, R.id.layout_network};
        Class<?>[] screens = {ShortcutActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
                SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            bar.findViewById(tiles[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void screenOffStopsToolbarRefreshAndScreenOnRestartsIt() throws Exception {
        ForegroundToolBarService service = start(ForegroundToolBarService.class);
        Runnable refresh = (Runnable) field(ForegroundToolBarService.class, service, "refreshRunnable");
        Map<?, ?> repeating = (Map<?, ?>) field(TaskScheduler.class, null, "repeatingTasks");
        await(() -> EventBus.getDefault().isRegistered(service));
        assertTrue(repeating.containsKey(field(ForegroundToolBarService.class, service, "refreshRunnable")));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(repeating.containsKey(field(ForegroundToolBarService.class, service, "refreshRunnable")));

        Notification before = shadowOf(service).getLastForegroundNotification();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(repeating.containsKey(field(ForegroundToolBarService.class, service, "refreshRunnable")));
        await(() -> shadowOf(service).getLastForegroundNotification() != before);
    }

    @Test
    public void periodicCheckSchedulesAlarmsOnceADayAndEachAlarmPostsItsNotice() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        start(LionWorkService.class);
        await(() -> shadowOf(am).getScheduledAlarms().size() == 3);
        long base = PreferenceManager.getLong("passive_base_time", 0);
        assertTrue(base >= now && base <= now + 3600000L);
        long[] first = new long[3];
        int[] after = {1, 2, 4};
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0);
            int i = type == 16 ? 0 : type == 32 ? 1 : type == 64 ? 2 : -1;
            long hours = alarm.triggerAtTime - base;
            assertTrue(type + " at " + hours, hours >= after[i] * 3600000L && hours <= (after[i] + 1) * 3600000L);
            first[i] = alarm.triggerAtTime;
        }
        EventBus.getDefault().post(new PeriodicCheckEvent());
        Thread.sleep(500);
        assertEquals(base, PreferenceManager.getLong("passive_base_time", 0));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            assertTrue(alarm.triggerAtTime == first[0] || alarm.triggerAtTime == first[1] || alarm.triggerAtTime == first[2]);
        }

        int[] ids = {16, 32};
        Class<?>[] screens = {ShortcutActivity.class, BatterySaveActivity.class};
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) alarm.operation.send();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            await(() -> shadowOf(nm).getNotification(id) != null);
            Intent opens = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
            assertEquals(screens[i].getName(), opens.getComponent().getClassName());
        }
    }

    private <T extends Service> T start(Class<T> cls) {
        ServiceController<T> c = Robolectric.buildService(cls).create();
        services.add(c);
        return c.get();
    }

    /** The local time of day becomes hour:minute now, through the default time zone's offset. */
    static void localTime(int hour, int minute) {
        long day = 86400000L;
        long offset = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.call());
    }

    static Object field(Class<?> c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
