/*
 * Robolectric tests of the quick charging screen: when battery, screen-off, cover, home-key and
 * call-state broadcasts open or close it, what it shows, and the charge start levels kept by
 * BatteryChangeManager. setUp rebuilds ReceiverManager and both battery managers on this test's
 * application, sets the preferences they read, and creates LionWorkService, which makes the
 * managers; it polls until BatteryChangeManager2 exists and then empties the started-activity
 * queue. send() and battery() deliver a broadcast and run the main looper, so every assertion
 * after them sees the receivers' effects. inFront() makes usage stats report a chosen package in
 * front, and swipeUp() drags the screen's scroll layout upward from the bottom edge.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.QuickChargingActivity;
import com.dalrotor.scannertool.broadcast.HomeWatcherReceiver;
import com.dalrotor.scannertool.locker.BatteryChangeManager;
import com.dalrotor.scannertool.locker.BatteryChangeManager2;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ReceiverManager;
import com.dalrotor.scannertool.service.LionWorkService;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.DensityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Fixed at 360 by 640 dp and xhdpi, 2 px per dp, so dp2Px and the screen height used by swipeUp
 * have set values: 160 dp is 320 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickChargingTest {

    /**
     * The action broadcastFinish looks for among the sent broadcasts.
     */
    private static final String FINISH = "action_finish_quick_charging";
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int USB = BatteryManager.BATTERY_PLUGGED_USB;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;

    private Application app;
    /**
     * Created in setUp and destroyed in tearDown for every test.
     */
    private ServiceController<LionWorkService> service;
    /**
     * Set only by openScreen, so tearDown must guard against null.
     */
    private ActivityController<QuickChargingActivity> activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process singletons outlive a test's application: make them again on this one.
        boolean receivers = false;
        // A registered HomeWatcherReceiver shows that ReceiverManager has already registered on
        // this application; building it again would register its receivers twice.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers |= w.broadcastReceiver instanceof HomeWatcherReceiver;
        }
        if (!receivers) {
            ReflectionHelpers.setStaticField(ReceiverManager.class, "instance", null);
            ReceiverManager.getInstance();
        }
        // Both battery managers are cleared so that LionWorkService makes them again on this
        // application, with no plug type or level left from an earlier test.
        ReflectionHelpers.setStaticField(BatteryChangeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryChangeManager2.class, "instance", null);
        PreferenceManager.setInt("lastChargeStatus", 0);
        // quick_charging_enable false blocks every opening (settingOffOpensNothing), and
        // quick_charging false stops later openings
        // (onlyFirstChargingBroadcastAtHomeOrLockedOpens); both start true here.
        PreferenceManager.setBoolean("quick_charging", true);
        PreferenceManager.setBoolean("quick_charging_enable", true);
        PreferenceManager.setString("app_language", "");
        // LionWorkService creates the managers, as at app start.
        service = Robolectric.buildService(LionWorkService.class).create();
        long end = System.currentTimeMillis() + 10000;
        // The managers appear off the test thread, so this polls every 20 ms and fails with
        // "managers not created" after 10 seconds.
        while (ReflectionHelpers.getStaticField(BatteryChangeManager2.class, "instance") == null) {
            assertTrue("managers not created", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Takes every activity started during set up, so the first nextStarted() in a test sees
        // only what that test triggered.
        while (nextStarted() != null) {
        }
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // The screen goes through pause, stop and destroy before the service is destroyed, and
            // is not left alive for the next test.
            activity.pause().stop().destroy();
        }
        service.destroy();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper; idling runs the receivers before
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int status, int plugged, int level) {
        // With scale 100 the level is the percentage directly: level 40 is 40%.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private Intent nextStarted() {
        // Removes the intent it returns, so each call consumes one started activity; null when
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean opened() {
        Intent intent = nextStarted();
        // Consumes one started intent and is true only when it targets QuickChargingActivity.
        return intent != null && QuickChargingActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Makes package pkg, answering intent, the one in front as usage stats tell it. */
    private void inFront(String pkg, Intent intent) {
        // Resolving the intent (the home or call intent in the tests) yields pkg, and usage stats
        // show pkg as used, so the app's front-app check names it.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder
                .newBuilder().setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 4).setLastTimeUsed(1).build());
    }

    private QuickChargingActivity openScreen() {
        // Kept in the field so tearDown can bring this screen down; the idle runs work the screen
        // posted while starting.
        activity = Robolectric.buildActivity(QuickChargingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
    }

    private boolean broadcastFinish() {
        boolean sent = false;
        // True when any broadcast since the last clear carried FINISH; clearing means the next
        // call reports only broadcasts sent after this one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent |= FINISH.equals(i.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /** A drag from the bottom edge up by dp, then release; returns the scroll at release. */
    private int swipeUp(QuickChargingActivity a, int dp) {
        View scroll = a.findViewById(R.id.layout_scroll);
        long t = SystemClock.uptimeMillis();
        // Starts 20 px above the bottom of the screen; dy is the whole drag in pixels, moved in
        // ten even steps 50 ms apart, 32 px each for 160 dp.
        float x = 100, y = DensityUtil.getScreenHeight() - 20, dy = DensityUtil.dp2Px(dp);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        }
        // Read before the release, because the release may animate the scroll away from where the
        // finger left it.
        int scrolled = scroll.getScrollY();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, x, y - dy, 0));
        // One second lets the snap-back or finish run to its end before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scrolled;
    }

    @Test
    public void chargingStartWhileLockedOpensScreen() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off without charging opens nothing.
        assertNull(nextStarted());
        // A charging start after screen off opens the screen.
        battery(CHARGING, AC, 40);
        assertTrue(opened());
    }

    @Test
    public void screenOffWhileChargingOpensScreen() throws Exception {
        battery(CHARGING, AC, 40);
        // Charging while the screen is on, with no app reported in front, opens nothing; the later
        // screen off does.
        assertNull(nextStarted());
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(opened());
        // It opens over the lock screen.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, QuickChargingActivity.class), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void settingOffOpensNothing() {
        // With the setting off, neither order of charging and screen off opens the screen.
        PreferenceManager.setBoolean("quick_charging_enable", false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        battery(CHARGING, AC, 40);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStarted());
    }

    @Test
    public void pageShowsBatteryPercentAndFollowsChanges() {
        // Sticky, so the screen gets this battery state as soon as it registers for
        // ACTION_BATTERY_CHANGED at start, before any other broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        QuickChargingActivity a = openScreen();
        TextView state = a.findViewById(R.id.tv_charging_state);
        // The percentage is split across sibling TextViews; shownPercent joins them in order.
        assertEquals("57%", shownPercent(a));
        assertEquals("Charging", state.getText().toString());
        // A full status at level 100 shows 100% and "Fully charged".
        battery(BatteryManager.BATTERY_STATUS_FULL, AC, 100);
        assertEquals("100%", shownPercent(a));
        assertEquals("Fully charged", state.getText().toString());
        // The Turkish page puts "%" before the number.
        activity.pause().stop().destroy();
        AppConfig.get().saveLanguage("tr");
        assertEquals("%57", shownPercent(openScreen()));
    }

    private static String shownPercent(QuickChargingActivity a) {
        // Every child of the row must be a TextView, or the cast below throws ClassCastException.
        ViewGroup row = (ViewGroup) a.findViewById(R.id.tv_charging_percent).getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            shown.append(((TextView) row.getChildAt(i)).getText());
        }
        return shown.toString();
    }

    @Test
    public void longSwipeUpFinishes() {
        QuickChargingActivity a = openScreen();
        // A 160 dp drag has scrolled at least 100 dp by release, and the screen finishes.
        assertTrue(swipeUp(a, 160) >= DensityUtil.dp2Px(100));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortSwipeSnapsBack() {
        QuickChargingActivity a = openScreen();
        // A 60 dp drag scrolls some way, but on release the screen stays and the scroll returns to
        // 0.
        assertTrue(swipeUp(a, 60) > 0);
        assertFalse(a.isFinishing());
        assertEquals(0, a.findViewById(R.id.layout_scroll).getScrollY());
    }

    @Test
    public void coverClosedFinishesScreen() {
        QuickChargingActivity a = openScreen();
        // A cover-closed broadcast (coverOpen false) finishes an open screen.
        send(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void homePressFinishesRecentAppsDoesNot() {
        QuickChargingActivity a = openScreen();
        // The reason extra decides: recentapps leaves the screen open, homekey finishes it.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(a.isFinishing());
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void chargingStartMarkersPerPlugType() {
        // Trace: AC at 40 sets acStartLevel 40, and 45 keeps it; USB at 50 clears AC to -1 and
        // sets usbStartLevel 50; wireless changes nothing; not charging at 60 clears the plug
        // levels and sets dischargeStartLevel 60, which 59 keeps; discharging clears all three to
        // -1.
        BatteryChangeManager m = BatteryChangeManager.getInstance();
        battery(CHARGING, AC, 40);
        battery(CHARGING, AC, 45);
        assertMarkers(m, 40, -1, -1);
        battery(CHARGING, USB, 50);
        assertMarkers(m, -1, 50, -1);
        battery(CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS, 55);
        assertMarkers(m, -1, 50, -1);
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0, 60);
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0, 59);
        assertMarkers(m, -1, -1, 60);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 58);
        assertMarkers(m, -1, -1, -1);
        assertFalse(m.isCharging());
    }

    private static void assertMarkers(BatteryChangeManager m, long ac, long usb, long discharge) {
        // Private fields read by reflection; the casts need each to hold a long, with -1 meaning
        // no start level.
        assertEquals(ac, (long) ReflectionHelpers.getField(m, "acStartLevel"));
        assertEquals(usb, (long) ReflectionHelpers.getField(m, "usbStartLevel"));
        assertEquals(discharge, (long) ReflectionHelpers.getField(m, "dischargeStartLevel"));
    }

    @Test
    public void onlyFirstChargingBroadcastAtHomeOrLockedOpens() {
        // Charging with nothing reported in front opens nothing; after a discharge, charging with
        // the home launcher in front opens the screen.
        battery(CHARGING, AC, 40);
        assertNull(nextStarted());
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 40);
        inFront("com.example.launcher", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        battery(CHARGING, AC, 40);
        assertTrue(opened());
        // A later charging broadcast in the same cycle does not open it again.
        battery(CHARGING, AC, 41);
        assertNull(nextStarted());
        // With quick_charging off, a new charging cycle opens nothing.
        PreferenceManager.setBoolean("quick_charging", false);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 41);
        battery(CHARGING, AC, 41);
        assertNull(nextStarted());
    }

    @Test
    public void noScreenDuringCall() {
        battery(CHARGING, AC, 40);
        // The dialer is reported in front; with a call off hook, screen off opens nothing, and
        // once the call is idle it opens the screen.
        inFront("com.example.dialer", new Intent("android.intent.action.CALL"));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStarted());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(opened());
    }

    @Test
    public void coverBroadcasts() {
        // Each vendor's cover action sets isCoverOpen from its extra; closing by the first two
        // actions also broadcasts FINISH, a cover event with no extra counts as open, and the last
        // vendor's close sends no FINISH.
        BatteryChangeManager2 m = BatteryChangeManager2.getInstance();
        send(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        assertTrue(!m.isCoverOpen() && broadcastFinish());
        send(new Intent("com.samsung.ssrm.COVER_OPEN").putExtra("coverOpen", true));
        assertTrue(m.isCoverOpen() && !broadcastFinish());
        send(new Intent("com.samsung.ssrm.COVER_OPEN").putExtra("coverOpen", false));
        assertTrue(!m.isCoverOpen() && broadcastFinish());
        send(new Intent("com.lge.android.intent.action.ACCESSORY_COVER_EVENT"));
        assertTrue(m.isCoverOpen());
        send(new Intent("com.huawei.android.cover.STATE").putExtra("coverOpen", false));
        assertTrue(!m.isCoverOpen() && !broadcastFinish());
        // With the cover closed, neither a charging start while locked nor screen off opens it.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        battery(CHARGING, AC, 40);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStarted());
        // A cover state of 1 in the accessory event counts as closed and broadcasts FINISH.
        send(new Intent("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")
                .putExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 1));
        assertTrue(!m.isCoverOpen() && broadcastFinish());
    }
}
