/*
 * Robolectric tests that push Wi-Fi connectivity broadcasts through the app's receivers and check
 * three things: the network status screen's text, the notice raised for an access point that has
 * not been checked, and that notice's daily cap. setUp points the process singletons at this
 * test's application and zeroes the notice counters, so each test starts with no notices counted
 * today. connect() sets the shadow connectivity and Wi-Fi state first, then sends
 * CONNECTIVITY_ACTION, runs the main looper and drains the TaskScheduler worker, so the receiver's
 * check has finished by the time it returns. takeWifiNotice() then reads and clears the posted
 * notice, so each assertion sees the notice of one connect only.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.broadcast.NetworkChangeReceiver;
import com.dalrotor.scannertool.broadcast.NetworkReceiver;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ReceiverManager;
import com.dalrotor.scannertool.model.dao.WifiInfoDao;
import com.dalrotor.scannertool.task.TaskScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkWifiTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fetched from the fresh application on every run, because Robolectric gives each test its
        // own application and services.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Singletons outlive a test; the notice helper must use this test's application.
        reset(NotificationHelper.class);
        // ApplicationEx registers the receivers through ReceiverManager, once per process.
        boolean registered = false;
        // A NetworkReceiver already registered for CONNECTIVITY_ACTION on this application means
        // ReceiverManager has set itself up here, and it must not register a second time.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            registered |= receiver instanceof NetworkReceiver;
        }
        if (!registered) {
            // Clearing the instance makes getInstance build a new manager, which registers its
            // receivers on this test's application; without this the broadcasts from connect()
            // would reach no receiver.
            reset(ReceiverManager.class);
            ReceiverManager.getInstance();
        }
        // Counter and time at zero, so that notices posted in an earlier test do not count towards
        // today's cap.
        PreferenceManager.setInt("notification_wifi_check_count", 0);
        PreferenceManager.setLong("last_notification_wifi_check_time", 0);
    }

    private static void reset(Class<?> singleton) throws Exception {
        // Throws NoSuchFieldException when the class has no static field named instance; setting
        // it to null leaves the next getInstance to build a new one.
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Connects Wi-Fi to the access point and broadcasts the change as Android does. */
    private void connect(String ssid, String bssid, NetworkInfo.DetailedState state) throws Exception {
        // The detailed state picks the coarse state: CONNECTED gives State.CONNECTED and anything
        // else, such as DISCONNECTED, gives State.DISCONNECTED, for a Wi-Fi network that is
        // available.
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Set before the broadcast, so a receiver that queries ConnectivityManager sees the same
        // network as the intent's extra.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // Gives the SSID and BSSID to code that reads them from WifiManager rather than from the
        // intent.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        // Delivers the broadcast to the receivers registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's check runs on the worker.
        drainWorker();
    }

    /** Waits until the work queued on the worker so far is done. */
    private static void drainWorker() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        TaskScheduler.run(done::countDown);
        // await returns false after 10 seconds and fails the assertion, so a stuck worker ends the
        // test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private Notification takeWifiNotice() {
        // Null when nothing was posted under id 8; cancelAll clears the shade so the next connect
        // is judged on its own notice.
        Notification notice = shadowOf(nm).getNotification(8);
        nm.cancelAll();
        return notice;
    }

    @Test
    public void screenShowsConnectedWifiNameThenDisconnected() throws Exception {
        // setup() runs the screen through create, start and resume, so its own change receiver is
        // registered before any broadcast.
        NetworkStatusActivity activity = Robolectric.buildActivity(NetworkStatusActivity.class).setup().get();
        // Only the screen's own receiver posts the change (no second one from the manifest).
        int changeReceivers = 0;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            changeReceivers += receiver instanceof NetworkChangeReceiver ? 1 : 0;
        }
        // A count of 2 would mean each broadcast updates the screen twice.
        assertEquals(1, changeReceivers);
        connect("HomeNet", "02:11:22:33:44:01", NetworkInfo.DetailedState.CONNECTED);
        // The screen shows the SSID as set, without quotes.
        assertEquals("HomeNet", activity.statusView.getText().toString());

        // Same access point, now disconnected: the text switches to the network_disconnect string.
        connect("HomeNet", "02:11:22:33:44:01", NetworkInfo.DetailedState.DISCONNECTED);
        assertEquals(app.getString(R.string.network_disconnect), activity.statusView.getText().toString());
    }

    @Test
    public void newUncheckedWifiRaisesCheckNoticeAndCheckedOneDoesNot() throws Exception {
        // Marks this BSSID as checked, so connecting to it later must raise no notice.
        WifiInfoDao.addCheckedWifiInfo("02:11:22:33:44:02", "Office");
        // The save queues a reload of the checked list.
        drainWorker();
        // A second drain waits for work that the first drained task queued in turn, such as the
        // reload.
        drainWorker();
        connect("Office", "02:11:22:33:44:02", NetworkInfo.DetailedState.CONNECTED);
        assertNull(takeWifiNotice());

        // A BSSID that was never checked raises the notice.
        connect("CafeNet", "02:11:22:33:44:03", NetworkInfo.DetailedState.CONNECTED);
        Notification notice = takeWifiNotice();
        assertNotNull(notice);
        FrameLayout parent = new FrameLayout(app);
        // contentView is a RemoteViews; apply inflates it into a throwaway parent so the title
        // text can be read.
        TextView title = notice.contentView.apply(app, parent).findViewById(R.id.tv_title);
        assertEquals("Connected to Wi-Fi: CafeNet", title.getText().toString());
        // The notice's tap target is the scan screen with scan_type 1.
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SecurityScanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("scan_type", 0));
    }

    @Test
    public void wifiNoticeAtMostThreeTimesADayThenAgainNextDay() throws Exception {
        // Three connects to the same unchecked access point each raise a notice.
        for (int i = 0; i < 3; i++) {
            connect("CafeNet", "02:11:22:33:44:04", NetworkInfo.DetailedState.CONNECTED);
            assertNotNull(takeWifiNotice());
        }
        connect("CafeNet", "02:11:22:33:44:04", NetworkInfo.DetailedState.CONNECTED);
        // The fourth connect on the same day is held back.
        assertNull(takeWifiNotice());

        // Moves the last check back by 24 hours, 86400000 ms, so the next connect falls on a new
        // day and the cap starts again.
        PreferenceManager.setLong("last_notification_wifi_check_time", System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        connect("CafeNet", "02:11:22:33:44:04", NetworkInfo.DetailedState.CONNECTED);
        assertNotNull(takeWifiNotice());
    }

    @Test
    public void extractSSIDStringTakesTheTextBetweenQuotes() {
        // Surrounding quotes are stripped; a value without quotes comes back unchanged and null
        // yields null.
        assertEquals("HomeNet", NetworkStatusActivity.extractSSIDString("\"HomeNet\""));
        assertEquals("<unknown ssid>", NetworkStatusActivity.extractSSIDString("<unknown ssid>"));
        assertNull(NetworkStatusActivity.extractSSIDString(null));
    }
}
