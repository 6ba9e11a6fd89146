/*
 * Drives the child locker screen and the lock cover window end to end under Robolectric. Each test
 * sets a digits or pattern password, marks apps as locked, makes an app look foreground through
 * usage stats, then enters passwords on the cover. The helpers find views by id or by type, tap
 * digit keys by their label, synthesise pattern gestures on a 3x3 grid, and idle the main looper
 * until a condition holds. setUp resets the AppInfoManager singleton, installs two apps and puts
 * the launcher in front. tearDown unregisters every opened activity and the ForegroundAppMonitor
 * and LockCoverManager singletons from EventBus, stops the monitor's timer and clears both
 * instances, so each test starts fresh.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.ChildLockerActivity;
import com.dalrotor.scannertool.activity.ChildLockerMenuActivity;
import com.dalrotor.scannertool.locker.AppInfoManager;
import com.dalrotor.scannertool.locker.ForegroundAppMonitor;
import com.dalrotor.scannertool.locker.LockCoverManager;
import com.dalrotor.scannertool.model.dao.IllegalAccessInfoDao;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.event.NamePair;
import com.dalrotor.scannertool.password.PasswordStore;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.view.dialog.EmailSetDialog;
import com.dalrotor.scannertool.view.dialog.IllegalAccessDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPreferences;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/** App locker and lock cover: password panel, locking, cover, lockout, e-mail, list rules. */
@RunWith(RobolectricTestRunner.class)
public class LockerFlowTest {
    /**
     * HOME is the launcher package, used as the foreground app when nothing locked is open.
     */
    static final String WA = "com.whatsapp", NOTES = "com.example.notes", HOME = "com.android.launcher3";
    Context app;
    /**
     * Every activity built by openLocker is kept here so tearDown can unregister each one from the
     * default EventBus.
     */
    final List<ChildLockerActivity> opened = new ArrayList<>();
    /**
     * A timestamp that only grows, so each front() record is newer than the last; the first call
     * writes 1001.
     */
    long lastUsed = 1000;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static instance is cleared by reflection so it is rebuilt against this test's
        // application and installed packages.
        field(AppInfoManager.class, "instance").set(null, null);
        // The input type is a static field that outlives a test, so every test starts on the
        // four-digit pad.
        PasswordStore.inputType = PasswordStore.PasswordInputType.DIGITS4;
        usageAccess(AppOpsManager.MODE_ALLOWED);
        install(WA, "WhatsApp", 0);
        install(NOTES, "Notes", 0);
        // The launcher is the most recent usage record, so no locked app counts as open yet.
        front(HOME);
    }

    @After
    public void tearDown() throws Exception {
        opened.forEach(EventBus.getDefault()::unregister);
        for (Class<?> c : new Class<?>[]{ForegroundAppMonitor.class, LockCoverManager.class}) {
            Object o = field(c, "instance").get(null);
            // Only the monitor has a timer field; cancelling it stops its polling from running
            // into the next test.
            if (o instanceof ForegroundAppMonitor && field(c, "timer").get(o) != null) {
                ((Timer) field(c, "timer").get(o)).cancel();
            }
            if (o != null) {
                EventBus.getDefault().unregister(o);
            }
            // Clearing the instance makes the next getInstance() build and register a new
            // singleton.
            field(c, "instance").set(null, null);
        }
    }

    @Test
    public void digitsPasswordLocksAppsAndCoverUnlocksAndRecordsWrongOnes() throws Exception {
        // Both singletons are created before the locker opens, so they already exist when the
        // foreground app changes.
        LockCoverManager.getInstance();
        ForegroundAppMonitor.getInstance();
        ChildLockerActivity activity = openLocker();
        // With no stored password, the first opening offers the switch between the digits and
        // pattern inputs.
        assertEquals(View.VISIBLE, vis(activity, R.id.switch_input_panel_ripple));
        // The first entry asks for confirmation; the matching second entry stores the password and
        // hides the panel.
        digits(activity, "1234");
        assertEquals(app.getString(R.string.password_confirm), text(activity, R.id.tv_password_tips));
        digits(activity, "1234");
        assertEquals(View.GONE, vis(activity, R.id.layout_password_panel));
        assertEquals("1234", new LockerConfig(app).numberPassword);

        tapLock(activity, R.id.recomendgamelist, WA);
        tapLock(activity, R.id.otherappsList, NOTES);
        // Locking reaches the DAO asynchronously, so the test waits until both packages are
        // stored.
        waitFor(() -> LockerAppDao.getLockerAppList().size() == 2);
        front(WA);
        View cover = waitFor(this::cover);
        assertEquals("WhatsApp", text(cover, R.id.tv_app_name));
        // A wrong code leaves the cover up and is recorded as one illegal access for the covered
        // package.
        digits(cover, "0000");
        waitFor(() -> IllegalAccessInfoDao.getIllegalAccessInfoList().size() == 1);
        assertEquals(WA, IllegalAccessInfoDao.getIllegalAccessInfoList().get(0).packageName);
        digits(cover, "1234");
        assertNull(cover());

        // Once a password is stored, the next opening hides the input switch and only asks to log
        // in.
        ChildLockerActivity again = openLocker();
        assertEquals(View.GONE, vis(again, R.id.switch_input_panel_ripple));
        digits(again, "1234");
        // The row is only laid out after login, so the test waits for it.
        View row = waitFor(() -> row(again, R.id.recomendgamelist, WA));
        assertTrue(text(row, R.id.tv_illegal_access_count).startsWith("Last intrusion attempt: "));
    }

    @Test
    public void patternPasswordLocksAndCoverUnlocksWithPattern() throws Exception {
        LockCoverManager.getInstance();
        ForegroundAppMonitor.getInstance();
        ChildLockerActivity activity = openLocker();
        v(activity, R.id.switch_input_panel).performClick();
        // "0124" means cells 0, 1, 2 and 4 of the grid, numbered row by row from the top left.
        draw(activity, "0124");
        draw(activity, "0124");
        // Concatenating the two fields checks the lock type and the stored pattern in one
        // assertion.
        assertEquals(LockerConfig.LOCK_TYPE_PATTERN + "0124", new LockerConfig(app).lockType + new LockerConfig(app).patternPassword);

        tapLock(activity, R.id.recomendgamelist, WA);
        front(WA);
        View cover = waitFor(this::cover);
        // The wrong pattern "048" must be recorded as an intrusion just as a wrong digit code is.
        draw(cover, "048");
        waitFor(() -> IllegalAccessInfoDao.getIllegalAccessInfoList().size() == 1);
        // The wrong pattern stays drawn for a second, then clears.
        assertEquals("048", find(cover, PatternView.class).getPatternString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", find(cover, PatternView.class).getPatternString());
        draw(cover, "0124");
        assertNull(cover());
    }

    @Test
    public void usageAccessGivenBackFromTheLockerBringsTheCoverBack() throws Exception {
        storeDigits("1234");
        LockerAppDao.addLockerApp(WA);
        // Usage access is withdrawn before the monitor starts, so logging in must ask for it.
        usageAccess(AppOpsManager.MODE_IGNORED);
        LockCoverManager.getInstance();
        ForegroundAppMonitor.getInstance();
        ChildLockerActivity activity = openLocker();
        digits(activity, "1234");
        // After login the locker starts the usage access settings screen for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.getAction());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access granted must let the monitor detect WhatsApp and
        // bring up the cover.
        shadowOf(activity).receiveResult(request, 0, null);
        front(WA);
        waitFor(this::cover);
    }

    @Test
    public void retrievePasswordWritesOutboxAndCoverShowsMaskedAddress() throws Exception {
        View cover = coverWithDigits("4321");
        // Each pair holds a stored address and the masked form expected in the confirmation
        // dialog.
        for (String[] c : new String[][]{{"johnsmith@example.com", "johnsmi***@example.com"}, {"abc@x.org", "***@x.org"}}) {
            LockerPreferences prefs = new LockerPreferences(app);
            prefs.put(R.string.pref_key_lock_emailaddr, c[0]);
            prefs.apply();
            // The retrieve action sits behind the cover's "more" menu, so that menu is opened
            // first.
            v(cover, R.id.layout_app_lock_cover_more).performClick();
            v(cover, R.id.layout_retrieve).performClick();
            waitFor(() -> allText(ShadowDialog.getLatestDialog()).contains("Your password has been sent to " + c[1] + "\nThe password has been sent."));
        }
        // Each retrieval writes one file under the app's outbox directory, so two rounds leave two
        // files.
        File[] mails = new File(app.getFilesDir(), "outbox").listFiles();
        assertEquals(2, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[0].toPath()), "UTF-8").contains("4321"));
    }

    @Test
    public void fourthWrongPasswordLocksOutLongerEachTimeAndCoverKeepsOnePad() throws Exception {
        View cover = coverWithDigits("1234");
        // The first three wrong codes show no lockout dialog; from the fourth on, each one shows
        // an IllegalAccessDialog.
        for (int i = 1; i <= 10; i++) {
            digits(cover, "9999");
            assertEquals(i > 3, ShadowDialog.getLatestDialog() instanceof IllegalAccessDialog);
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Lockout seconds for attempts 4 to 10 start at 5, grow by 2 and stop at 15. For example,
        // n = 0 expects "4 wrong attempts. Try again in 5 seconds." and n = 6 expects "10 wrong
        // attempts. Try again in 15 seconds."
        int[] seconds = {5, 7, 9, 11, 13, 15, 15};
        for (int n = 0; n < seconds.length; n++) {
            assertTrue(allText(shown.get(n)).contains((n + 4) + " wrong attempts. Try again in " + seconds[n] + " seconds."));
        }
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(allText(last).contains("Try again in 15 s"));
        // Sixteen seconds outlasts the 15 s lockout, so the countdown dialog must have closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(last.isShowing());

        digits(cover, "1234");
        assertNull(cover());
        // Two foreground-change events show the cover again; its lock view must then hold one pad,
        // not a second one stacked on the first.
        EventBus.getDefault().post(new NamePair(HOME, WA));
        EventBus.getDefault().post(new NamePair(WA, HOME));
        assertEquals(1, ((ViewGroup) cover().findViewById(R.id.lock_lionlockview)).getChildCount());
        digits(cover, "1234");
        assertNull(cover());
    }

    @Test
    public void passwordPanelAsksTwiceChangesFromMenuAndLogsInWithStoredType() throws Exception {
        ChildLockerActivity activity = openLocker();
        digits(activity, "1234");
        // A differing second entry shows the mismatch tip and stores nothing, so the panel starts
        // over.
        digits(activity, "5678");
        assertEquals(app.getString(R.string.password_mismatch), text(activity, R.id.tv_password_tips));
        assertFalse(PasswordStore.isPasswordStored(app));
        digits(activity, "1111");
        digits(activity, "1111");
        assertEquals("1111", new LockerConfig(app).numberPassword);

        // The title's right image opens the menu activity for a result; that intent is then used
        // to build the menu.
        v(activity, R.id.img_right_titile).performClick();
        Intent menuIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.tv_menu_change_password).performClick();
        // Choosing "change password" finishes the menu with result code 1, which is passed back to
        // the locker.
        assertEquals(1, shadowOf(menu).getResultCode());
        shadowOf(activity).receiveResult(menuIntent, 1, null);
        assertEquals(app.getString(R.string.password_new), text(activity, R.id.tv_password_tips));
        v(activity, R.id.switch_input_panel).performClick();
        // The new password is drawn twice as a pattern, so the stored lock type becomes pattern.
        draw(activity, "3456");
        draw(activity, "3456");
        assertEquals(LockerConfig.LOCK_TYPE_PATTERN, new LockerConfig(app).lockType);

        ChildLockerActivity login = openLocker();
        // The next login takes the stored type (pattern); a wrong pattern shows the
        // invalid-password tip and the panel stays visible.
        draw(login, "012");
        assertEquals(app.getString(R.string.locker_invalid_password), text(login, R.id.tv_password_tips));
        assertEquals(View.VISIBLE, vis(login, R.id.layout_password_panel));
    }

    @Test
    public void listSortsLockedFirstThenByNameFiltersIgnoringCaseAndTogglesTwiceToUnlocked() throws Exception {
        install("com.facebook.katana", "Facebook", 0);
        install("com.example.zeta", "Zeta", 0);
        install("com.example.alpha", "Alpha", 0);
        // Both packages carry FLAG_SYSTEM, yet only the settings package is expected in the system
        // list.
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        storeDigits("1234");
        // Zeta is locked before the list loads, so it must sort first in its section.
        LockerAppDao.addLockerApp("com.example.zeta");
        ChildLockerActivity activity = openLocker();
        digits(activity, "1234");
        waitFor(() -> items(activity, R.id.otherappsList).size() == 4 && items(activity, R.id.recomendgamelist).size() == 2);
        // In the other-apps list the locked Zeta comes first, then the rest ordered by label:
        // Alpha, Notes, Sys.
        assertEquals(Arrays.asList("com.facebook.katana", WA), items(activity, R.id.recomendgamelist));
        assertEquals(Arrays.asList("com.example.zeta", "com.example.alpha", NOTES, "com.example.sys"), items(activity, R.id.otherappsList));
        assertEquals(Arrays.asList("com.android.settings"), items(activity, R.id.system_app_list));

        // The first task blocks on gate and holds the scheduler, so the work of both clicks is
        // queued behind it.
        Semaphore gate = new Semaphore(0), done = new Semaphore(0);
        TaskScheduler.run(gate::acquireUninterruptibly);
        View button = row(activity, R.id.otherappsList, NOTES).findViewById(R.id.addBtn);
        button.performClick();
        button.performClick();
        gate.release();
        // Each round queues a marker task and waits for it, so the clicks' work and anything it
        // queues has run; two toggles leave Notes unlocked.
        for (int round = 0; round < 2; round++) {
            TaskScheduler.run(done::release);
            done.acquire();
        }
        assertEquals(Arrays.asList("com.example.zeta"), LockerAppDao.getLockerAppList());

        ((TextView) v(activity, R.id.et_app_filter)).setText("NOT");
        idle();
        assertEquals(Arrays.asList(NOTES), items(activity, R.id.otherappsList));
        assertEquals(View.GONE, vis(activity, R.id.recommendgames));
        assertEquals(View.GONE, vis(activity, R.id.system_apps));
    }

    @Test
    public void systemAppTappedBeforeUsageAccessWaitsForEmailOnceAccessIsGiven() throws Exception {
        String settings = "com.android.settings";
        install(settings, "Settings", ApplicationInfo.FLAG_SYSTEM);
        storeDigits("1234");
        usageAccess(AppOpsManager.MODE_IGNORED);
        ChildLockerActivity activity = openLocker();
        digits(activity, "1234");
        // This discards the usage access request started at login, so the next request comes from
        // the tap.
        shadowOf(activity).getNextStartedActivityForResult();
        // Tapping a system app without usage access asks for access again instead of locking it.
        tapLock(activity, R.id.system_app_list, settings);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request, 0, null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After access is given, an e-mail dialog appears and the app is still not locked.
        assertTrue(dialog instanceof EmailSetDialog && dialog.isShowing());
        assertTrue(LockerAppDao.getLockerAppList().isEmpty());
        findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("me@example.com");
        // Confirming an address in the dialog completes the pending lock of the settings package.
        findAll(dialog.getWindow().getDecorView(), Button.class).get(0).performClick();
        waitFor(() -> LockerAppDao.getLockerAppList().contains(settings));
    }

    /**
     * Makes a declared field, private or static, readable and writable by reflection.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Besides installing the package, this registers a launcher activity for it so it resolves as
     * a launchable app.
     */
    void install(String pkg, String label, int flags) {
        TestApps.install(pkg, label, 0, flags);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolve);
    }

    /**
     * Adds a usage record spanning 0 to Long.MAX_VALUE / 4 whose last-used time beats every
     * earlier record, so pkg reads as the foreground app.
     */
    void front(String pkg) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 4).setLastTimeUsed(++lastUsed).build());
    }

    /**
     * Sets the usage-stats app-op for this app's own uid, which decides whether the locker has
     * usage access.
     */
    void usageAccess(int mode) throws Exception {
        int uid = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).uid;
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), mode);
    }

    /**
     * Writes the digits password straight into the locker's preference file and skips the panel;
     * commit() writes it synchronously.
     */
    void storeDigits(String password) {
        app.getSharedPreferences(LockerPreferences.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(LockerConfig.KEY_NUMBER_PASSWORD, password).commit();
    }

    /**
     * Shows the cover for WhatsApp by posting a NamePair directly, without the foreground monitor,
     * and returns the cover's root view.
     */
    View coverWithDigits(String password) {
        storeDigits(password);
        LockerAppDao.addLockerApp(WA);
        LockCoverManager.getInstance();
        EventBus.getDefault().post(new NamePair(WA, ""));
        return cover();
    }

    ChildLockerActivity openLocker() {
        // setup() runs the activity through create, start and resume; idling afterwards runs the
        // work it posted to the main looper.
        ChildLockerActivity a = Robolectric.buildActivity(ChildLockerActivity.class).setup().get();
        opened.add(a);
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until check gives neither null nor false; fails after 8 s. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        // The deadline is 8 s in nanoseconds; sleeping 50 ms between polls gives worker threads
        // time to make progress.
        for (long end = System.nanoTime() + 8000000000L; System.nanoTime() < end; Thread.sleep(50)) {
            idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Looks through the root views added to the window manager; the cover is the one containing
     * the lock view, and null means no cover is shown.
     */
    View cover() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v(v, R.id.lock_lionlockview) != null) {
                return v;
            }
        }
        return null;
    }

    static View v(Object root, int id) {
        return root(root).findViewById(id);
    }

    static int vis(Object root, int id) {
        return v(root, id).getVisibility();
    }

    static String text(Object root, int id) {
        return ((TextView) v(root, id)).getText().toString();
    }

    static List<Object> items(ChildLockerActivity a, int listId) {
        ListView list = (ListView) v(a, listId);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i));
        }
        return out;
    }

    static View row(ChildLockerActivity a, int listId, String pkg) {
        // If pkg is not listed, indexOf gives -1 and getChildAt returns null, which lets waitFor
        // keep polling.
        return ((ListView) v(a, listId)).getChildAt(items(a, listId).indexOf(pkg));
    }

    static void tapLock(ChildLockerActivity a, int listId, String pkg) throws Exception {
        waitFor(() -> row(a, listId, pkg)).findViewById(R.id.addBtn).performClick();
        idle();
    }

    static View root(Object root) {
        // Anything that is not a View is taken to be the locker activity, and its window's decor
        // view is searched.
        return root instanceof View ? (View) root : ((ChildLockerActivity) root).getWindow().getDecorView();
    }

    static void digits(Object root, String digits) {
        // Only the first visible PasswordView is used, so a hidden pad elsewhere in the tree is
        // ignored.
        PasswordView pad = find(root(root), PasswordView.class);
        for (char c : digits.toCharArray()) {
            // Every text view in the pad whose label equals the digit gets clicked.
            for (TextView b : findAll(pad, TextView.class)) {
                if (b.getText().toString().equals("" + c)) {
                    b.performClick();
                }
            }
        }
        idle();
    }

    static void draw(Object root, String pattern) {
        PatternView view = find(root(root), PatternView.class);
        // Laying out the view at 600x600 gives each grid cell 200 px.
        view.layout(0, 0, 600, 600);
        for (int i = 0; i <= pattern.length(); i++) {
            // For cell c the touch lands at the centre (200*(c%3)+100, 200*(c/3)+100), so cell 4
            // is (300, 300). The last cell is reused for the final event.
            int cell = pattern.charAt(Math.min(i, pattern.length() - 1)) - '0';
            // A pattern of n cells sends n+1 events: DOWN on the first cell, MOVE through the
            // rest, then UP on the last cell again.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pattern.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200 * (cell % 3) + 100, 200 * (cell / 3) + 100, 0));
        }
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        for (T v : findAll(root, type)) {
            // Only the view's own visibility is checked, not that of its parents.
            if (v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    /**
     * Collects matches depth-first, with a parent before its children, so index 0 is the first
     * match in tree order.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static String allText(Dialog dialog) {
        StringBuilder s = new StringBuilder();
        for (TextView t : findAll(dialog.getWindow().getDecorView(), TextView.class)) {
            // A newline follows each text, so an expected string can span two adjacent text views.
            s.append(t.getText()).append('\n');
        }
        return s.toString();
    }
}
