/*
 * Tests the network speed monitor, its status screen and the high-usage notice under Robolectric.
 * A custom TrafficStats shadow serves per-uid running byte totals that tests raise between
 * samples, so the monitor's sampling sees the increases. One test instead posts a ready-made
 * TrafficStats inside a ProblemHolder. The test class registers itself on EventBus and collects
 * every AppEntryHolder posted for a high-usage app. setUp installs three apps with fixed uids,
 * seeds every counter, clears the notice singletons and the stored high-use preferences; tearDown
 * stops the monitor and drains the main looper.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.locker.NetworkMonitor;
import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.NotificationScheduler;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.AppEntryHolder;
import com.dalrotor.scannertool.model.event.ProblemHolder;
import com.dalrotor.scannertool.model.pojo.TimedEntry;
import com.dalrotor.scannertool.model.pojo.TrafficStats;
import com.dalrotor.scannertool.model.pojo.UsageRecord;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.SpeedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkStatusTest.ShadowUidTrafficStats.class)
public class NetworkStatusTest {

    /** Robolectric's TrafficStats shadow with per-uid byte counters a test can set. */
    @Implements(android.net.TrafficStats.class)
    public static class ShadowUidTrafficStats extends ShadowTrafficStats {
        /**
         * Running totals per uid as {rx, tx}; tests only ever raise them, so each sample sees a
         * positive increase.
         */
        static final Map<Integer, long[]> counts = new ConcurrentHashMap<Integer, long[]>();

        static void add(int uid, long rx, long tx) {
            long[] c = counts.get(uid);
            // Each call stores a new array holding the sums instead of changing the old one in
            // place.
            counts.put(uid, c == null ? new long[]{rx, tx} : new long[]{c[0] + rx, c[1] + tx});
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // An unknown uid gives -1, TrafficStats' value for unsupported.
            return counts.containsKey(uid) ? counts.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return counts.containsKey(uid) ? counts.get(uid)[1] : -1;
        }
    }

    private static final String VIDEO = "com.example.video";
    private static final String CHAT = "com.example.chat";
    private static final String HOG = "com.example.hog";

    private Application app;
    /**
     * Events arrive on whatever thread posts them, so a copy-on-write list lets the test read
     * while a worker thread adds.
     */
    private final List<AppEntryHolder> hogs = new CopyOnWriteArrayList<AppEntryHolder>();

    /**
     * EventBus calls this handler by its name for every AppEntryHolder posted while the test is
     * registered.
     */
    public void onEvent(AppEntryHolder holder) {
        hogs.add(holder);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowUidTrafficStats.counts.clear();
        TestApps.install(VIDEO, "Video", 10101, 0);
        TestApps.install(CHAT, "Chat", 10102, 0);
        TestApps.install(HOG, "Hog", 10103, 0);
        // Every uid, this app's own included, starts at 5000 bytes down and 500 up, so the first
        // sample has a baseline.
        for (int uid : new int[]{10101, 10102, 10103, app.getApplicationInfo().uid}) {
            ShadowUidTrafficStats.add(uid, 5000, 500);
        }
        // Singletons outlive a test; the notice helper must use this test's application.
        for (Class<?> c : new Class<?>[]{NotificationHelper.class, NotificationScheduler.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clears the remembered high-use package and notice count, so a hog from an earlier test
        // cannot suppress a notice.
        PreferenceManager.setString("network_high_use_package_name", "");
        PreferenceManager.setInt("notification_network_high_count", 0);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        NetworkMonitor.instance().stopMonitor();
        // A sample posted to the main thread must be handled before the next test: Robolectric drops
        // the queued message, and EventBus's main-thread poster would wait for it for good.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Callable<T> check) throws Exception {
        // Polls for up to 20 s, idling the main looper before each check so posted UI updates are
        // applied.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static TimedEntry entry(List<TimedEntry> list, String name) {
        for (TimedEntry e : list) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static View row(NetworkStatusActivity activity, String name) {
        // A name not in the list gives index -1 here.
        int i = activity.items.indexOf(entry(activity.items, name));
        // Builds a new row view from the adapter for that entry instead of reading a laid-out
        // child.
        return activity.listView.getAdapter().getView(i, null, activity.listView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void screenListsAppSpeedsAndTotalsAndFollowsNewSamples() throws Exception {
        final NetworkStatusActivity activity = Robolectric.buildActivity(NetworkStatusActivity.class).setup().get();
        // The screen's first load (on the one worker thread) is shown before sampling starts, so no
        // slow start can let it or a second sample overwrite the first sample.
        CountDownLatch loaded = new CountDownLatch(1);
        TaskScheduler.run(loaded::countDown);
        loaded.await();
        shadowOf(Looper.getMainLooper()).idle();
        NetworkMonitor.instance().startMonitor();
        // Video moves 300000/30000 bytes and chat 60000/6000, a 5:1 ratio in both directions.
        ShadowUidTrafficStats.add(10101, 300000, 30000);
        ShadowUidTrafficStats.add(10102, 60000, 6000);

        // Only these two apps moved data, so exactly two rows are expected, video first.
        waitFor(() -> activity.items.size() == 2);
        String[] toolbar = NetworkMonitor.instance().getTotalNetworkSpeedString();
        TimedEntry video = activity.items.get(0);
        TimedEntry chat = activity.items.get(1);
        assertEquals(VIDEO, video.name);
        assertEquals(CHAT, chat.name);
        // bytes * 1000 / period: the period is at least 3 s
        assertTrue(video.start <= 100000 && video.start > 300000 * 1000 / 8000);
        // Video's speed must be five times chat's, allowing 5 bytes/s of rounding.
        assertTrue(Math.abs(video.start - 5 * chat.start) <= 5);

        View videoRow = row(activity, VIDEO);
        assertEquals("Video", text(videoRow, R.id.id_netspeed_title));
        assertEquals(SpeedUtil.speedToString(video.start), text(videoRow, R.id.id_netspeed_down_speed));
        assertEquals(SpeedUtil.speedToString(video.end), text(videoRow, R.id.id_netspeed_up_speed));

        // The screen's totals and the toolbar strings are the sums of both apps' speeds.
        long down = video.start + chat.start;
        long up = video.end + chat.end;
        String[] downText = FileSizeUtil.formatSizeByteToArray(app, down, true);
        assertEquals(downText[0], activity.downSpeedView.getText().toString());
        // The unit half of the formatted size gets "/s" appended.
        assertEquals(downText[1] + "/s", ((TextView) activity.findViewById(R.id.tv_network_down_unit)).getText().toString());
        assertEquals(FileSizeUtil.formatSizeByteToArray(app, up, true)[0], activity.upSpeedView.getText().toString());
        assertEquals(SpeedUtil.speedToString(down), toolbar[0]);
        assertEquals(SpeedUtil.speedToString(up), toolbar[1]);

        // Next sample: only the chat app moves data.
        ShadowUidTrafficStats.add(10102, 90000, 9000);
        // Video moved nothing in this sample and drops out, leaving chat as the only row.
        waitFor(() -> activity.items.size() == 1 && activity.items.get(0).name.equals(CHAT));
        assertEquals("Chat", text(row(activity, CHAT), R.id.id_netspeed_title));
    }

    @Test
    public void hogRaisesNetworkNoticeThatOpensScreenWithItsRowInRed() throws Exception {
        NotificationScheduler.getInstance();
        NetworkMonitor.instance().startMonitor();
        // This app moves the most data but is never reported.
        ShadowUidTrafficStats.add(app.getApplicationInfo().uid, 40L << 20, 1L << 20);
        // 12 MB down and 1 MB up puts the hog above the high-use limit.
        ShadowUidTrafficStats.add(10103, 12L << 20, 1L << 20);
        ShadowUidTrafficStats.add(10101, 30000, 3000);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is looked up by id 1024; waitFor keeps polling while it is still null.
        Notification notice = waitFor(() -> shadowOf(nm).getNotification(1024));
        // Every high-use event so far must name the hog, never this app itself.
        for (AppEntryHolder hog : hogs) {
            assertEquals(HOG, hog.entry.name);
        }

        // The notice's PendingIntent must open the network status screen, which is then built from
        // that intent.
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NetworkStatusActivity.class.getName(), intent.getComponent().getClassName());
        NetworkStatusActivity activity = Robolectric.buildActivity(NetworkStatusActivity.class, intent).setup().get();
        // The hog and the video app keep moving data.
        waitFor(() -> {
            ShadowUidTrafficStats.add(10103, 1L << 20, 0);
            ShadowUidTrafficStats.add(10101, 1000, 100);
            return entry(activity.items, HOG) != null && entry(activity.items, VIDEO) != null;
        });
        // through the next sample the noticed hog is not reported again within its 30 minutes
        List<TimedEntry> shown = activity.items;
        waitFor(() -> {
            ShadowUidTrafficStats.add(10103, 1L << 20, 0);
            return activity.items != shown;
        });
        // A short pause lets any late event arrive before counting.
        Thread.sleep(200);
        assertEquals(1, hogs.size());
        // The reported hog's action button has the red background; the other apps keep the green
        // one.
        assertEquals(R.drawable.btn_red_selector_round4dp,
                shadowOf(row(activity, HOG).findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_green_ff00c858_selector_round4dp,
                shadowOf(row(activity, VIDEO).findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
    }

    @Test
    public void speedsComeFromDeltasOverThePeriodAndOnlyTheFastestOtherAppOverTheLimitIsAHog() throws Exception {
        String self = app.getPackageName();
        TrafficStats stats = new TrafficStats();
        // Over 2000 ms, video's 4000/1000 bytes give 2000 and 500 bytes/s. This app's 6 MB gives 3
        // MB/s, the hog's 3 MB/1 MB give 1.5/0.5 MB/s, and chat's 3 MB gives 1.5 MB/s.
        stats.setDuration(2000);
        stats.add(new UsageRecord(VIDEO, 4000, 1000));
        stats.add(new UsageRecord(self, 6L << 20, 0));
        stats.add(new UsageRecord(HOG, 3L << 20, 1L << 20));
        stats.add(new UsageRecord(CHAT, 3L << 20, 0));
        EventBus.getDefault().post(new ProblemHolder(stats));
        // The monitor handles the posted stats asynchronously, so the test waits for video's
        // computed speed to appear.
        waitFor(() -> entry(NetworkMonitor.instance().getShowList(), VIDEO) != null
                && entry(NetworkMonitor.instance().getShowList(), VIDEO).start == 2000);

        ArrayList<TimedEntry> list = NetworkMonitor.instance().getShowList();
        // This app is listed first and the hog second, ahead of chat, which has the same download
        // speed but no upload.
        assertEquals(self, list.get(0).name);
        assertEquals(HOG, list.get(1).name);
        TimedEntry video = entry(list, VIDEO);
        assertEquals(2000, video.start);
        assertEquals(500, video.end);
        // The download total is 2000 + 3 MB/s + 1.5 MB/s + 1.5 MB/s; 3L << 19 is half of 3 MB.
        assertEquals(SpeedUtil.speedToString(2000 + (3L << 20) + (3L << 19) + (3L << 19)),
                NetworkMonitor.instance().getTotalNetworkSpeedString()[0]);
        waitFor(() -> !hogs.isEmpty());
        Thread.sleep(200);
        // Chat is over the limit too, but only one event is posted, and it names the hog.
        assertEquals(1, hogs.size());
        assertEquals(HOG, hogs.get(0).entry.name);

        // Just below 1 MB/s (down + up): no hog.
        hogs.clear();
        TrafficStats slower = new TrafficStats();
        slower.setDuration(3000);
        // (3 MB - 3000) over 3 s is 1048576 - 1000 = 1047576 bytes/s, just under 1 MB/s.
        slower.add(new UsageRecord(CHAT, (3L << 20) - 3000, 0));
        EventBus.getDefault().post(new ProblemHolder(slower));
        waitFor(() -> NetworkMonitor.instance().getShowList().size() == 1);
        // The pause leaves time for any late high-use event before asserting none came.
        Thread.sleep(300);
        assertTrue(hogs.isEmpty());
    }
}
