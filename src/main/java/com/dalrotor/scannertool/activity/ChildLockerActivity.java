/*
 * Shows the launchable installed apps in three collapsible groups and lets the user lock or unlock
 * each one. Locking needs a stored password, and on Lollipop and later it also needs usage-access
 * permission. onCreate loads the locked packages and registers on the EventBus. It then either
 * shows the password view or starts refreshAppList. scanInstalledApps posts one RiskItem per app
 * from background tasks, and the main-thread handlers batch them into the group lists and redraw
 * through updateUI. Work interrupted by the permission or password screens resumes in
 * onActivityResult and onPasswordViewHide, steered by pendingLockApp and fromLockerCard.
 */
package com.dalrotor.scannertool.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.AppInfoManager;
import com.dalrotor.scannertool.locker.FontManager;
import com.dalrotor.scannertool.locker.UsageAccessPermission;
import com.dalrotor.scannertool.util.AppWhitelist;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.StringUtils;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.password.PasswordStore;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.IllegalAccessInfoDao;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.event.LockerAppsChangedEvent;
import com.dalrotor.scannertool.model.event.LockListChangedEvent;
import com.dalrotor.scannertool.model.events.RefreshMonitorEvent;
import com.dalrotor.scannertool.model.event.AppScanFinishedEvent;
import com.dalrotor.scannertool.model.event.PermissionRequestedEvent;
import com.dalrotor.scannertool.model.event.IllegalAccessChangedEvent;
import com.dalrotor.scannertool.model.event.RiskItem;
import com.dalrotor.scannertool.model.pojo.IllegalAccessInfo;
import com.dalrotor.scannertool.view.ListViewForScrollView;
import com.dalrotor.scannertool.view.ViewFinder;
import com.dalrotor.scannertool.view.dialog.EmailSetDialog;
import thirdparty.locker.util.LockerPreferences;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChildLockerActivity extends BaseActivity implements View.OnClickListener, PasswordStore.PasswordViewListener, EmailSetDialog.EmailSetListener {
    private ListViewForScrollView recommendList;
    private ListViewForScrollView otherAppsList;
    private AppListAdapter otherAdapter;
    /**
     * Package names from the "showImportAppList" intent extra. They are shown as icons in the
     * guide dialog and locked together once permission and a password exist.
     */
    private ArrayList<String> importAppList;
    private AppListAdapter recommendAdapter;

    private ListViewForScrollView systemAppList;
    /**
     * Filled only by onEventMainThread(RiskItem), and only for the four system package names it
     * checks; every other app goes to the recommended or other lists.
     */
    private List<String> systemApps;
    private AppListAdapter systemAdapter;

    /**
     * Holds packages listed in AppWhitelist.recommendPackages; otherApps holds the remaining
     * non-system packages and pendingApps buffers items until the next flush.
     */
    private List<String> recommendApps;
    private List<String> otherApps;
    private List<String> pendingApps;
    private AppNameComparator appNameComparator;
    /**
     * In-memory copy of the locked packages. bindItemView and AppNameComparator read it, and
     * toggleLock changes it before the database write finishes, so rows redraw at once.
     */
    private List<String> lockerAppList;
    /**
     * Always equal to pendingApps.size(): both grow together in onEventMainThread and are reset
     * together in flushPendingApps.
     */
    private int pendingCount;
    private List<IllegalAccessInfo> illegalAccessInfos;
    /**
     * Package the user tried to lock before permission or a password was in place.
     * onActivityResult or onPasswordViewHide locks it in the matching group and then sets it to
     * null.
     */
    private String pendingLockApp;
    private Button guideConfirmButton;
    private Dialog guideDialog;

    private PasswordStore passwordView;
    /**
     * Number of buffered scan results that triggers a redraw. scanInstalledApps recomputes it from
     * the package count.
     */
    private int batchSize = 5;

    private static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Packages already flushed into a group; onEventMainThread drops any later RiskItem for them.
     */
    Set<String> processedApps = new HashSet<>();

    /**
     * Guards the reload of illegalAccessInfos and the merge into lastIllegalAccessTimes, which run
     * both on the main thread and in onEventAsync.
     */
    private Object illegalLock = new Object();
    /**
     * Newest illegal-access timestamp per package. It is a concurrent map because the async event
     * handler writes it while bindItemView reads it on the main thread.
     */
    private ConcurrentHashMap<String, Long> lastIllegalAccessTimes = new ConcurrentHashMap<>();
    private int pendingUpdates = 0;

    /**
     * Lower-cased search text; an empty value means no filtering.
     */
    private String searchKeyword = "";
    private EditText filterInput;

    /**
     * Set as soon as the first scan is scheduled. It stops refreshAppList from clearing and
     * rescanning, and it lets search edits redraw.
     */
    private boolean dataLoaded = false;

    private AtomicBoolean otherAppsCollapsed = new AtomicBoolean(false);
    private AtomicBoolean recommendCollapsed = new AtomicBoolean(false);
    /**
     * True while the screen runs the locker-card flow; canLockApp, onActivityResult and
     * onPasswordViewHide branch on it.
     */
    private AtomicBoolean fromLockerCard = new AtomicBoolean(false);
    private AtomicBoolean pendingImport = new AtomicBoolean(false);
    private AtomicBoolean systemAppsCollapsed = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker);
        app = ApplicationEx.getInstance();
        recommendApps = new ArrayList<>();
        otherApps = new ArrayList<>();
        systemApps = new ArrayList<>();
        pendingApps = new ArrayList<>();
        lockerAppList = new ArrayList<>();
        appNameComparator = new AppNameComparator();
        importAppList = new ArrayList<String>();
        // Replaces the empty list created above with the stored locked packages.
        lockerAppList = LockerAppDao.getLockerAppList();
        // Registration lets the onEvent handlers below receive scan and illegal-access events;
        // onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        bindClickListeners();
        // checkLockerState returns true when a password view is now covering the screen. In that
        // case loading waits for onPasswordViewHide, which calls refreshAppList.
        if (!checkLockerState()) {
            refreshAppList();
        }
        Intent intent = getIntent();
        // Read after checkLockerState, so only the guide dialog and later callbacks use it.
        importAppList = intent.getStringArrayListExtra("showImportAppList");
        // From the locker card, the guide always appears when no password is stored. With a
        // password it appears only if the extra requesting it is also set.
        if (intent.getBooleanExtra("comeFromlockerCard", false)) {
            lockerAppList = LockerAppDao.getLockerAppList();
            fromLockerCard.set(true);
            if (PasswordStore.isPasswordStored(this)) {
                if (intent.getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                    showLockerGuideDialog();
                }
            } else {
                showLockerGuideDialog();
            }
        }
    }

    private void showLockerGuideDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        FontManager.setFontTypeTransation(view, new int[]{R.id.tv_locker_guide_title, R.id.tv_locker_guide_content});
        guideConfirmButton = (Button) view.findViewById(R.id.btn_locker_guide_confirm);
        //填充应用图标
        LinearLayout fillLayout = (LinearLayout) view.findViewById(R.id.layout_featrue_fill_locker_apps);
        // Shows three icons plus a "more" icon when there are more than four imported apps,
        // otherwise every app. For example, 6 apps give 3 icons plus more, 5 give 3 plus more, and
        // 4 give 4 icons.
        for (int i = 0; i < (importAppList.size() > 4 ? 3 : importAppList.size()); i++) {
            LayoutInflater inflater = getLayoutInflater();
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_guide_locker_item, null);
            // The inflated layout has no parent, so getRootView returns the layout itself; its
            // first child is the icon view.
            RelativeLayout root = (RelativeLayout) layout.getRootView();
            ImageView imageView = (ImageView) root.getChildAt(0);
            imageView.setImageBitmap(IconUtils.getPackageBitmapIcon(importAppList.get(i)));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
            params.rightMargin = DensityUtil.dp2Px(24);
            root.setLayoutParams(params);

            fillLayout.addView(root);
        }

        //如果超过四个则添加一个more icon
        if (importAppList.size() > 4) {
            ImageView moreImageView = new ImageView(ApplicationEx.getInstance());
            moreImageView.setBackgroundResource(R.drawable.ico_more);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
            params.rightMargin = DensityUtil.dp2Px(24);
            moreImageView.setLayoutParams(params);
            fillLayout.addView(moreImageView);
        }

        guideDialog = new Dialog(this, R.style.dialog);
        guideDialog.setCanceledOnTouchOutside(true);
        guideDialog.setContentView(view);
        // Dismissing clears the card flag. The confirm handler sets it again 500 ms later so that
        // the returning permission result takes the locker-card branch.
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fromLockerCard.set(false);
            }
        });
        guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        guideDialog.show();
        // The confirm button is handled by the btn_locker_guide_confirm case in onClick.
        guideConfirmButton.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the change-password view, then drops focus from the search box, and
        // only then finishes the screen.
        if (null != passwordView && PasswordStore.PasswordMode.CHANGE_PASSWORD == passwordView.currentMode()) {
            passwordView.hidePasswordView();
            findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
        } else if (filterInput.isFocused()) {
            filterInput.clearFocus();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request 4096 is handled as the return from the usage-access screen; 8192 is the menu
            // activity started in onMenuClicked.
            if (4096 == requestCode) {
                // Usage access is one of the foreground monitor's conditions: it re-checks them.
                EventBus.getDefault().post(new RefreshMonitorEvent());
                // In the locker-card flow, granted permission plus a stored password locks the
                // imported apps. Without a password, the set-password view opens and
                // onPasswordViewHide finishes the flow.
                if (fromLockerCard.get()) {
                    if (UsageAccessPermission.isStatAccessPermissionAllow(this, false)) {
                        //用户开启了手机权限
                        if (PasswordStore.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                // toggleLock flips the current state, so an imported app that is
                                // already locked becomes unlocked here.
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        } else {
                            Analytics.logEvent("应用锁-授权-成功");
                            switchPasswordMode(PasswordStore.PasswordMode.SET_PASSWORD);
                        }
                    }else {
                        //用户拒绝授权
                        fromLockerCard.set(false);
                    }
                } else {
                    if (UsageAccessPermission.isStatAccessPermissionAllow(this, false)) {
                        // Routes the remembered package to the adapter whose visible list contains
                        // it: recommended first, then system, and otherwise the other group.
                        if (null != pendingLockApp) {
                            if (PasswordStore.isPasswordStored(this)) {
                                // An empty pending value is skipped here and only cleared.
                                if (!StringUtils.isEmpty(pendingLockApp)) {
                                    if (recommendAdapter.apps.contains(pendingLockApp)) {
                                        recommendAdapter.toggleLock(pendingLockApp);
                                    } else if (systemAdapter.apps.contains(pendingLockApp)) {
                                        // As in onPasswordViewHide, a system app waits for a stored
                                        // email address; onEmailSetSuc then locks it.
                                        if (StringUtils.isEmpty(new LockerPreferences(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr))) {
                                            EmailSetDialog dialog = new EmailSetDialog(this);
                                            dialog.setCanceledOnTouchOutside(true);
                                            dialog.setData(pendingLockApp);
                                            dialog.setListener(this);
                                            // Clearing these window flags lets the dialog's text
                                            // field take focus and raise the keyboard.
                                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        } else {
                                            systemAdapter.toggleLock(pendingLockApp);
                                        }
                                    } else {
                                        otherAdapter.toggleLock(pendingLockApp);
                                    }
                                }
                                pendingLockApp = null;
                            } else {
                                Analytics.logEvent("应用锁-授权-成功");
                                switchPasswordMode(PasswordStore.PasswordMode.SET_PASSWORD);
                            }
                            // Posted whenever permission was granted and a package was pending,
                            // whether it was locked or the set-password view opened instead.
                            EventBus.getDefault().post(new LockerAppsChangedEvent());
                        }
                    }
                }
            } else if (8192 == requestCode) {
                // Result code 1 from the menu activity opens the change-password view.
                if (1 == resultCode) {
                    switchPasswordMode(PasswordStore.PasswordMode.CHANGE_PASSWORD);
                }
            }
        } catch (Exception e) {
            // Any failure in this result handling is logged and dropped, so the screen stays open.
            Logger.error(e);
        }
    }

    /**
     * Resets PasswordStore's input state, sets the switch icon to match the current input type,
     * then shows the password view in the given mode.
     */
    private void switchPasswordMode(PasswordStore.PasswordMode mode) {
        PasswordStore.inputStarted = false;
        if (PasswordStore.PasswordInputType.DIGITS4 == PasswordStore.inputType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }
        passwordView.showPasswordView(mode);
    }

    public void onContainerClicked(View v) {
        filterInput.clearFocus();
    }

    //点了右上角的按钮
    public void onMenuClicked(View view) {
        // Its result returns through onActivityResult with request code 8192.
        Intent intent = new Intent(ChildLockerActivity.this, ChildLockerMenuActivity.class);
        startActivityForResult(intent, 8192);
    }

    private void initViews() {
        filterInput = (EditText) findViewById(R.id.et_app_filter);

        recommendList = (ListViewForScrollView) findViewById(R.id.recomendgamelist);
        otherAppsList = (ListViewForScrollView) findViewById(R.id.otherappsList);
        systemAppList = (ListViewForScrollView) findViewById(R.id.system_app_list);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_locker_title, R.id.tv_important_app, R.id.tv_app_others,R.id.tv_app_sys});
        // Each adapter starts out sharing its backing list. The mode values mean recommended 1,
        // system 2 and other 3, and only mode 2 asks for an email address before locking.
        recommendAdapter = new AppListAdapter(this, recommendList, recommendApps, 1);
        recommendList.setAdapter(recommendAdapter);

        otherAdapter = new AppListAdapter(this, otherAppsList, otherApps, 3);
        otherAppsList.setAdapter(otherAdapter);

        systemAdapter = new AppListAdapter(this, systemAppList, systemApps, 2);
        systemAppList.setAdapter(systemAdapter);

        passwordView = new PasswordStore(this, this);
        setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchKeyword = (s + "").toLowerCase();
                // With an empty keyword the adapters share the backing lists again. With a keyword
                // they hold filtered copies, so apps flushed later appear only after the next text
                // change.
                recommendAdapter.apps = filterAppList(recommendApps);
                otherAdapter.apps = filterAppList(otherApps);
                systemAdapter.apps = filterAppList(systemApps);

                // Before the scan starts there is nothing to show, so the redraw is skipped.
                if (dataLoaded) {
                    updateUI();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void bindClickListeners() {
        // The guide dialog's confirm button is not in this set; showLockerGuideDialog binds it.
        bindClicks(new int[]{
                R.id.img_right_titile,
                R.id.switch_input_panel,
                R.id.otherapps,
                R.id.recommendgames,
                R.id.system_apps
        }, this);

    }

    /**
     * Returns true when a password view is now showing. With a stored password that is the login
     * view's own result. With no password and no usage access, or below KitKat, it returns false
     * and the list loads at once.
     */
    private boolean checkLockerState() {
        boolean lockerEnabled = true;
        if (PasswordStore.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            lockerEnabled = passwordView.showPasswordView(PasswordStore.PasswordMode.LOG_IN);
        } else {
            boolean hasUsagePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hasUsagePermission = UsageAccessPermission.isStatAccessPermissionAllow(this, true);
            }
            if (hasUsagePermission) {
                passwordView.showPasswordView(PasswordStore.PasswordMode.SET_PASSWORD);
            } else {
                lockerEnabled = false;
            }
        }
        return lockerEnabled;
    }

    /**
     * Keeps apps whose cached name contains the keyword, ignoring case. For example, "ma" matches
     * "Maps" and "Gmail". With no keyword the same list object is returned, not a copy.
     */
    private List<String> filterAppList(List<String> list) {
        if (!StringUtils.isEmpty(searchKeyword)) {
            List<String> result = new ArrayList<>();
            for (String app : list) {
                if (AppInfoManager.getInstance().getAppNameFromCache(app).toLowerCase().contains(searchKeyword)) {
                    result.add(app);
                }
            }
            return result;
        } else {
            return list;
        }
    }

    /**
     * Below Lollipop only a stored password is required. If it is missing, the package is
     * remembered (outside the card flow) and the set-password view opens. From Lollipop on only
     * usage access is checked, and outside the card flow the permission request starts here. The
     * method returns true when locking may go ahead.
     */
    private boolean canLockApp(String app) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!PasswordStore.isPasswordStored(this)) {
                if (!fromLockerCard.get()) {
                    pendingLockApp = app;
                }
                switchPasswordMode(PasswordStore.PasswordMode.SET_PASSWORD);
                return false;
            }
        } else {
            if (!UsageAccessPermission.isStatAccessPermissionAllow(this, true)) {
                if (fromLockerCard.get()) {
                    //用户拒绝授权
                    return false;
                }else {
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("应用锁-授权");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    UsageAccessPermission.requestStatAccessPermission(this);
                    return false;
                }
            }
        }
        return true;
    }

    private void refreshAppList() {
        // Run on every call, including after each password view closes, so the menu button and
        // lock-list event follow a newly stored password.
        if (PasswordStore.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new LockerAppsChangedEvent());
        }

        // Only the first call clears the lists and scans; later calls skip this block.
        if (!dataLoaded) {
            processedApps.clear();
            recommendApps.clear();
            otherApps.clear();
            systemApps.clear();
            lockerAppList = LockerAppDao.getLockerAppList();
            synchronized (illegalLock) {
                illegalAccessInfos = IllegalAccessInfoDao.getIllegalAccessInfoList();
                updateIllegalAccessTimes();
            }
            // The scan runs later on a scheduled task, so the lists start empty and fill through
            // the event handlers below.
            scanInstalledApps();
            dataLoaded = true;
        }
    }

    /**
     * For each group it hides the header when the visible list is empty. Otherwise it sorts the
     * visible list in place (locked first, then by name) and shows its count. With no filter,
     * sorting reorders the backing list itself.
     */
    private void updateUI() {
        Logger.d("ChildLockerActivity", "updateUI start");

        if (recommendAdapter.apps.size() == 0) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(recommendAdapter.apps, appNameComparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(FileSizeUtil.formatLocaleInteger(recommendAdapter.apps.size()));
        }
        recommendAdapter.notifyDataSetChanged();
        if (otherAdapter.apps.size() == 0) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(otherAdapter.apps, appNameComparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(FileSizeUtil.formatLocaleInteger(otherAdapter.apps.size()));
        }

        if (systemAdapter.apps.size() == 0) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(systemAdapter.apps, appNameComparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(FileSizeUtil.formatLocaleInteger(systemAdapter.apps.size()));
        }

        otherAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();
        pendingUpdates = 0;
        Logger.d("ChildLockerActivity", "updateUI end");
    }

    /**
     * Keeps the newest timestamp per package and never removes entries. For example, records
     * (a,100) and (a,250) store 250, and a later reload holding only (a,200) keeps 250. Callers
     * hold illegalLock.
     */
    private void updateIllegalAccessTimes() {
        for (IllegalAccessInfo info : illegalAccessInfos) {
            if (lastIllegalAccessTimes.containsKey(info.packageName)) {
                long oldTime = lastIllegalAccessTimes.get(info.packageName);
                if (info.timeStamp > oldTime) {
                    lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
                }
            } else {
                lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
            }
        }
    }

    /**
     * Runs on an EventBus background thread. Rows pick up the new times the next time they are
     * bound.
     */
    public void onEventAsync(IllegalAccessChangedEvent e) {
        synchronized (illegalLock) {
            illegalAccessInfos = IllegalAccessInfoDao.getIllegalAccessInfoList();
            updateIllegalAccessTimes();
        }
    }

    /**
     * Only com.android.systemui, dialer, settings and packageinstaller go into the system group,
     * and they enter it here before the flush. Other system apps are sorted into recommended or
     * other with the rest. A redraw happens each time batchSize items have been buffered.
     */
    public void onEventMainThread(RiskItem item) {
        if (isFinishing() || processedApps.contains(item.name)) {
            return;
        }
        if (item.level == RiskItem.RiskLevel.SYS) {
            if (item.name.equals("com.android.systemui") || item.name.equals("com.android.dialer")
                    || item.name.equals("com.android.settings") || item.name.equals("com.android.packageinstaller")) {
                systemApps.add(item.name);
            }
        }
        pendingApps.add(item.name);
        pendingCount++;
        if (pendingCount >= batchSize) {
            flushPendingApps();
            updateUI();
        }
    }

    /**
     * Flushes the last partial batch. For example, 12 apps with a batch size of 5 flush at 5 and
     * 10 in the handler above, and this one flushes the final 2.
     */
    public void onEventMainThread(AppScanFinishedEvent e) {
        if (isFinishing() || pendingCount <= 0) {
            return;
        }
        flushPendingApps();
        updateUI();
    }

    /**
     * Packages already in the system group are only marked processed. The rest go to recommended
     * if whitelisted, otherwise to other.
     */
    private void flushPendingApps() {
        for (int i = 0; i < pendingApps.size(); i++) {
            String app = pendingApps.get(i);
            if (!systemApps.contains(app)) {
                if (AppWhitelist.recommendPackages.contains(app)) {
                    recommendApps.add(app);
                } else {
                    otherApps.add(app);
                    Log.d("app", app);
                }
            }
            processedApps.add(app);
        }
        pendingApps.clear();
        pendingCount = 0;
    }

    /**
     * After a 500 ms delay, lists installed packages and queues one RiskItem post for each app
     * with a launch intent, skipping this app itself.
     */
    private void scanInstalledApps() {
        TaskScheduler.schedule(500L, new Runnable() {
            @Override
            public void run() {
                Logger.d("ChildLockerActivity", "start parseApps");
                List<PackageInfo> packageInfoList = AppInfoManager.getInstance().getPackageInfoList(false);
                // Redraws roughly thirty times per scan but never more often than every 5 apps.
                // For example, 300 packages give 10, and 90 give max(3, 5) = 5.
                batchSize = Math.max(packageInfoList.size() / 30, 5);
                for (int i = 0; i < packageInfoList.size(); i++) {
                    // Stops queuing once the screen is closing; the finished event below is still
                    // queued.
                    if (ChildLockerActivity.this.isFinishing()) {
                        break;
                    }
                    final PackageInfo info = packageInfoList.get(i);
                    final String packageName = info.packageName;
                    if (null != getPackageManager().getLaunchIntentForPackage(info.packageName) &&
                            !info.packageName.equals(getPackageName())) {
                        TaskScheduler.scheduleInQueue(new Runnable() {
                            @Override
                            public void run() {
                                // FLAG_SYSTEM marks the item SYS; any other app is posted as
                                // NOTDECISION.
                                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                    EventBus.getDefault().post(new RiskItem(packageName, RiskItem.RiskLevel.SYS));
                                } else {
                                    EventBus.getDefault().post(new RiskItem(packageName, RiskItem.RiskLevel.NOTDECISION));
                                }
                            }
                        });
                    }
                }
                // Queued after the per-app tasks; its handler flushes whatever batch is still
                // buffered.
                TaskScheduler.scheduleInQueue(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new AppScanFinishedEvent());
                    }
                });
                Logger.d("ChildLockerActivity", "end parseApps");
            }
        });
    }

    //改变点击选项的可视化设置
    public void changeViewVisable(ListView list, ImageView imageView, AtomicBoolean collapsed) {
        if (collapsed.get() == false) {
            list.setVisibility(View.GONE);
            imageView.setRotation(0);
            collapsed.set(true);
        } else {
            imageView.setRotation(180);
            list.setVisibility(View.VISIBLE);
            collapsed.set(false);
        }
    }

    @Override
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
        refreshAppList();

        if (fromLockerCard.get()) {
            // With a password now stored, the imported apps are toggled and the card flow ends.
            // canLockApp("") then starts the usage-access request if it is still missing.
            if (PasswordStore.isPasswordStored(this)) {
                for (int i = 0; i < importAppList.size(); i++) {
                    recommendAdapter.toggleLock(importAppList.get(i));
                    recommendAdapter.notifyDataSetChanged();
                }
                pendingImport.set(true);
                fromLockerCard.set(false);
            }
            // If no password was stored, the card flag is still set, so on Lollipop and later this
            // only checks permission. Below Lollipop it reopens the set-password view.
            canLockApp("");
        } else {
            // Uses the same routing as onActivityResult: recommended, then system with the email
            // gate, then other.
            if (null != pendingLockApp && PasswordStore.isPasswordStored(this)) {
                if (recommendAdapter.apps.contains(pendingLockApp)) {
                    recommendAdapter.toggleLock(pendingLockApp);
                } else if (systemAdapter.apps.contains(pendingLockApp)) {
                    if (StringUtils.isEmpty(new LockerPreferences(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr))) {
                        EmailSetDialog dialog = new EmailSetDialog(this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setData(pendingLockApp);
                        dialog.setListener(this);
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    } else {
                        systemAdapter.toggleLock(pendingLockApp);
                    }
                } else {
                    otherAdapter.toggleLock(pendingLockApp);
                }
                pendingLockApp = null;
            }
            // Checks again that locking is possible; outside the card flow this starts the
            // permission request or the set-password view when a condition is missing.
            canLockApp("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_input_panel:
                Log.d("pwd", "switch input panel.");
                // Switches between DIGITS4 and PATTERN input, then shows the view again in change
                // mode if a password exists, or in set mode if not.
                if (PasswordStore.PasswordInputType.DIGITS4 == PasswordStore.inputType) {
                    PasswordStore.inputType = PasswordStore.PasswordInputType.PATTERN;
                } else {
                    PasswordStore.inputType = PasswordStore.PasswordInputType.DIGITS4;
                }
                PasswordStore.inputStarted = false;
                if (PasswordStore.PasswordInputType.DIGITS4 == PasswordStore.inputType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }
                passwordView.showPasswordView(PasswordStore.isPasswordStored(this) ? PasswordStore.PasswordMode.CHANGE_PASSWORD : PasswordStore.PasswordMode.SET_PASSWORD);
                break;
            case R.id.recommendgames:
                changeViewVisable(recommendList, (ImageView) findViewById(R.id.iv_recommend_arrow), recommendCollapsed);
                break;
            case R.id.system_apps:
                Log.d("pwd", "system clicked.");
                changeViewVisable(systemAppList, (ImageView) findViewById(R.id.iv_sys_arrow), systemAppsCollapsed);
                break;
            case R.id.otherapps:
                Log.d("pwd", "otherapps clicked.");
                changeViewVisable(otherAppsList, (ImageView) findViewById(R.id.iv_other_arrow), otherAppsCollapsed);
                break;
            case R.id.btn_locker_guide_confirm:
                // canLockApp returns false here without asking for permission because the card
                // flag is set, so the else branch starts the request itself.
                if (canLockApp("")) {
                    //用户授权了
                    if (getIntent().getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                        if (PasswordStore.isPasswordStored(this)) {
                            for (int i = 0; i < importAppList.size(); i++) {
                                recommendAdapter.toggleLock(importAppList.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        } else {
                            switchPasswordMode(PasswordStore.PasswordMode.SET_PASSWORD);
                        }
                    } else {
                        switchPasswordMode(PasswordStore.PasswordMode.SET_PASSWORD);
                    }
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Analytics.logEvent("应用锁-授权");
                        UsageAccessPermission.requestStatAccessPermission(this);
                        TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new PermissionRequestedEvent());
                            }
                        });

                    }
                }
                // The dismiss listener clears fromLockerCard, and the task below sets it back
                // after 500 ms so the permission result is handled as part of the card flow.
                guideDialog.dismiss();
                TaskScheduler.scheduleTaskOnUiThread(500L,new Runnable() {
                    @Override
                    public void run() {
                        fromLockerCard.set(true);
                    }
                });
                break;
            case R.id.img_right_titile:
                onMenuClicked(v);
                break;
        }
    }

    @Override
    public void onEmailSetSuc(String wantLockPkg) {
        systemAdapter.toggleLock(wantLockPkg);
    }

    /**
     * Backs one group's ListView. The apps list may be the group's backing list or a filtered
     * copy.
     */
    private class AppListAdapter extends BaseAdapter {
        private ListView listView;
        private List<String> apps;
        private int mode;

        public AppListAdapter(Context context, ListView list, List<String> apps, int mode) {
            this.listView = list;
            this.apps = apps;
            this.mode = mode;
        }

        /**
         * Rebinds one row in place without notifying. The adapter index is used as the child
         * index, which points at the right row while the list's first child is position 0. If no
         * child exists there, nothing is redrawn.
         */
        private void refreshItemFor(String packageName) {
            int index = -1;
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).equals(packageName)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                View view = listView.getChildAt(index);
                if (null != view) {
                    bindItemView(view, index);
                }
            }
        }

        /**
         * Here lock is true when the package was already locked, meaning this call unlocks it. The
         * in-memory list and row change at once; the database write and change events run on a
         * separate task.
         */
        private void toggleLock(final String packageName) {
            final boolean lock;
            if (lockerAppList.contains(packageName)) {
                lock = true;
                lockerAppList.remove(packageName);
            } else {
                lock = false;
                lockerAppList.add(packageName);
                Analytics.logEvent("应用锁-加锁成功");
            }
            refreshItemFor(packageName);

            TaskScheduler.run(new Runnable() {

                @Override
                public void run() {
                    if (lock) {
                        LockerAppDao.removeLockerApp(packageName);
                    } else {
                        LockerAppDao.addLockerApp(packageName);
                    }
                    EventBus.getDefault().post(new LockerAppsChangedEvent());
                    // The lock cover and the foreground monitor re-read the locked apps.
                    EventBus.getDefault().post(new LockListChangedEvent());
                    EventBus.getDefault().post(new RefreshMonitorEvent());
                }
            });
        }

        /**
         * Fills a row with its icon, cached name and locked or unlocked image. It then shows the
         * last illegal-access time or the no-access tip, and tags the lock button with the
         * position for its click handler.
         */
        private void bindItemView(View view, int position) {
            String app = apps.get(position);

            ImageView icon = (ImageView) ViewFinder.get(view, R.id.process_icon);
            icon.setImageDrawable(IconUtils.getPackageIcon(app));

            String appName = AppInfoManager.getInstance().getAppNameFromCache(app);
            TextView nameText = (TextView) ViewFinder.get(view, R.id.tv_processname);
            nameText.setText(appName);
            if (lockerAppList.contains(app)) {
                ImageView addBtn = (ImageView) ViewFinder.get(view, R.id.addBtn);
                addBtn.setImageResource(R.drawable.app_locked);
            } else {
                ImageView addBtn = (ImageView) ViewFinder.get(view, R.id.addBtn);
                addBtn.setImageResource(R.drawable.app_unlock);
            }

            if (lastIllegalAccessTimes.containsKey(app)) {
                String infoFormat = getResources().getString(R.string.illegal_access_last_time_info);
                String lastTime = timeFormat.format(new Date(lastIllegalAccessTimes.get(app)));
                TextView countText = (TextView) ViewFinder.get(view, R.id.tv_illegal_access_count);
                countText.setText(String.format(infoFormat, lastTime));
            } else {
                TextView countText = (TextView) ViewFinder.get(view, R.id.tv_illegal_access_count);
                countText.setText(R.string.no_illegal_access_tips);
            }

            ImageView addBtn = (ImageView) ViewFinder.get(view, R.id.addBtn);
            addBtn.setTag(position);
        }

        @Override
        public int getCount() {
            // Reports no rows while the screen is finishing.
            return isFinishing() ? 0 : apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Click listeners are attached only when a row is first inflated. They read the position
         * from the lock button's tag, which bindItemView updates each time a recycled row is
         * reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.app_locker_list_item, parent, false);
                FontManager.setFontTypeTransation(view, new int[]{R.id.tv_processname});
                ((ImageView) ViewFinder.get(view, R.id.addBtn)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer index = (Integer) v.getTag();
                        final String packageName = apps.get(index);
                        if (!lockerAppList.contains(packageName)) {
                            Analytics.logEvent("应用锁-加锁");
                        }
                        // System apps (mode 2) wait for a saved email address. The dialog's
                        // callback, onEmailSetSuc, then does the locking.
                        if (canLockApp(packageName)) {
                            String lockEmail = new LockerPreferences(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                            if (2 == mode && StringUtils.isEmpty(lockEmail)) {
                                EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setData(packageName);
                                dialog.setListener(ChildLockerActivity.this);
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            } else {
                                toggleLock(packageName);
                            }
                        } else {
                            // On Lollipop and later canLockApp has already started the permission
                            // request outside the card flow; the package is remembered for
                            // onActivityResult. Below Lollipop canLockApp has already stored it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                pendingLockApp = packageName;
                                TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().post(new PermissionRequestedEvent());
                                    }
                                });
                            }
                        }
                    }
                });
                FrameLayout contentView = (FrameLayout) ViewFinder.get(view, R.id.layout_root);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView imageView = (ImageView) ViewFinder.get(v, R.id.addBtn);
                        Integer index = (Integer) imageView.getTag();
                        String packageName = apps.get(index);
                        if (lastIllegalAccessTimes.containsKey(packageName)) {
                        }
                    }
                });
            } else {
                view = convertView;
            }

            bindItemView(view, position);
            return view;
        }
    }

    /**
     * Puts locked packages ahead of unlocked ones. Packages with the same lock state are ordered
     * by cached app name using String.compareTo, which is case-sensitive, so "Zoo" sorts before
     * "apple". A null name makes the pair compare equal.
     */
    public class AppNameComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            boolean l = lockerAppList.contains(lhs);
            boolean r = lockerAppList.contains(rhs);
            if ((l || r) && l != r) {
                return l ? -1 : 1;
            } else {
                String lhsAppName = AppInfoManager.getInstance().getAppNameFromCache(lhs);
                String rhsAppName = AppInfoManager.getInstance().getAppNameFromCache(rhs);
                if (lhs != null && rhs != null && lhsAppName != null && rhsAppName != null) {
                    return lhsAppName.compareTo(rhsAppName);
                } else {
                    return 0;
                }
            }
        }
    }
}
