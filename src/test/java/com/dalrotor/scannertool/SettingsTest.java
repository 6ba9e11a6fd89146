/*
 * Checks settings and main-screen behaviour under Robolectric: choosing a language recreates
 * screens in that locale, choosing the start page, the jump_target extra, the quick charging
 * switch, the clean and boost pages, and the mapping from hot-dot feature to start page. Tests act
 * by clicking views, pick rows in the dialogs that openDialog returns, and read the visible page
 * with shownPage. setUp writes known preference values first, and tearDown restores the JVM
 * default locale and the pre-scanned junk size that tests change.
 */
package com.dalrotor.scannertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.activity.SettingActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.locker.JunkPreScanManager;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Saved so tearDown can put back the JVM default locale after a test switches the language.
     */
    private Locale defaultLocale;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        // PreferenceManager keeps the first test's preferences file object across tests.
        PreferenceManager.setString("app_language", "");
        PreferenceManager.setInt("default_show_page", 1);
        PreferenceManager.setInt("last_hot_dot_feature", 0);
        PreferenceManager.setBoolean("quick_charging_enable", false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
        JunkPreScanManager.getInstance().setPreScanDataSize(0);
    }

    private static void pick(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds one with no parent, and the row
        // id passed equals its position. Idling runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog openDialog(SettingActivity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        // Row clicks show a dialog, and Robolectric tracks the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    private static int shownPage(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.layout_page_container);
        // -1 stands for no visible page. The assertion inside fails as soon as a second visible
        // child is found.
        int shown = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals("one page shown", -1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void choosingTurkishSavesAppliesAndReopensSettings() {
        ApplicationEx app = ApplicationEx.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog dialog = openDialog(settings, R.id.layout_language);
        // Row 14 of the language list is picked, and the checks below expect it to be Turkish.
        pick(dialog.findViewById(R.id.list), 14);

        // The choice must reach AppConfig, the global setting preference and the app's resource
        // configuration.
        assertEquals("tr", AppConfig.get().getLanguage());
        assertEquals("tr", app.getGlobalSettingPreference().getString("lion_language", ""));
        assertEquals("tr", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Both open screens finish, and settings starts itself again with langchanged set, so the
        // screens return in Turkish.
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("langchanged", false));

        // Reopening with the started intent keeps the langchanged extra.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals("Türkçe", ((TextView) reopened.findViewById(R.id.tv_current_language)).getText().toString());
        // With langchanged set, going back starts a new MainActivity, because the old one was
        // finished.
        reopened.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());

        // Gives Robolectric's media player info for the scan animation resource so
        // SecurityScanActivity can create its player; 60000 is the duration in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://com.dalrotor.scannertool/" + R.raw.virusscan),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only create is run, which is enough to inflate the layout checked below.
        SecurityScanActivity scan = Robolectric.buildActivity(SecurityScanActivity.class).create().get();
        View percent = scan.findViewById(R.id.tvPercent);
        // activity_security_scan_tr puts the "%" sign before the number.
        assertEquals(1, ((ViewGroup) percent.getParent()).indexOfChild(percent));
        assertEquals(0, ((ViewGroup) percent.getParent()).indexOfChild(scan.findViewById(R.id.tvPercent2)));
    }

    @Test
    public void boostStartPageOpensNextMainOnBoostPage() {
        // The default starts at page 2, so choosing row 1 shows a real change.
        PreferenceManager.setInt("default_show_page", 2);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog dialog = openDialog(settings, R.id.layout_selectTab);
        pick(dialog.findViewById(R.id.list_selectTab), 1);

        // Picking a row must close the dialog and update the label on the settings screen.
        assertFalse(dialog.isShowing());
        assertEquals("Boost", ((TextView) settings.findViewById(R.id.tv_current_tab)).getText().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity opens on page index 1, the boost page.
        assertEquals(1, shownPage(main));
    }

    @Test
    public void jumpTargetTwoOpensSecurityPage() {
        PreferenceManager.setInt("default_show_page", 0);
        // jump_target 2 wins over default_show_page 0 and opens the security page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jump_target", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(2, shownPage(main));
        assertTrue(main.findViewById(R.id.tv_security_status_stub).isShown());

        // A tab click switches the visible page to index 0.
        main.findViewById(R.id.tab_clean).performClick();
        assertEquals(0, shownPage(main));
    }

    @Test
    public void chargingSwitchFlipsPreferenceAndIcon() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ImageView icon = settings.findViewById(R.id.iv_charging_switch);
        // Each click toggles the preference and the icon; two clicks return both to off.
        settings.findViewById(R.id.layout_charging_switch).performClick();
        assertTrue(PreferenceManager.getBoolean("quick_charging_enable", false));
        // getCreatedFromResId tells which drawable resource was set on the icon.
        assertEquals(R.drawable.ic_setting_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.layout_charging_switch).performClick();
        assertFalse(PreferenceManager.getBoolean("quick_charging_enable", true));
        assertEquals(R.drawable.ic_setting_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cleanAndBoostPagesShowStateAndOpenTheirScreens() {
        // 5 MiB of pre-scanned junk must be shown as 5.0 MB.
        JunkPreScanManager.getInstance().setPreScanDataSize(5L * 1024 * 1024);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Total 4000 with 1000 available gives (4000 - 1000) / 4000 = 75% in use, as the boost
        // page must show.
        info.totalMem = 4000;
        info.availMem = 1000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // jump_target 0 opens the clean page, so its state text is visible first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jump_target", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("5.0 MB of junk files found",
                ((TextView) main.findViewById(R.id.tv_main_clean_state)).getText().toString());
        main.findViewById(R.id.btn_main_clean).performClick();
        assertEquals(JunkCleanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tab_boost).performClick();
        assertEquals("75% of memory in use",
                ((TextView) main.findViewById(R.id.tv_main_boost_state)).getText().toString());
        main.findViewById(R.id.btn_main_boost).performClick();
        assertEquals(ShortcutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startPageMapsHotDotFeatureElseDefaultPage() {
        PreferenceManager.setInt("default_show_page", 2);
        // Each pair is a hot-dot feature value and its expected page: 1 gives 0, 2 gives 1, 16
        // gives 2, and 0 falls back to default_show_page, which is 2.
        int[][] cases = {{1, 0}, {2, 1}, {16, 2}, {0, 2}};
        for (int[] c : cases) {
            PreferenceManager.setInt("last_hot_dot_feature", c[0]);
            assertEquals("feature " + c[0], c[1], HotDotHelper.getHotDotFeaturePageInfo());
        }
    }
}
