/*
 * Builds and drives a scrollable home-page card that shows the device's security status, shortcuts
 * to scans and tools, an app-locker preview and an ad slot. doInit runs initViews, initAdManager,
 * bindClickListeners and refreshStatus in that order, and pageOnResume reloads unhandled problems
 * and repeats refreshStatus, which also reloads the locker preview. Clicks go first to
 * onClickExtraButton for the battery, boost and cleaner shortcuts, then to onClick, which builds
 * an Intent and starts it 200 ms later on the UI thread. Scroll callbacks share the fullyScrolled
 * and adDisplayed flags with becomeVisible and the inner ad view to decide when to request an ad
 * and when to run the circle animation.
 */
package com.dalrotor.scannertool.securitycard;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.activity.BatterySaveActivity;
import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.activity.ChildLockerActivity;
import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.activity.SecurityScanActivity;
import com.dalrotor.scannertool.activity.SecurityScanResultActivity;
import com.dalrotor.scannertool.ad.AdLoader;
import com.dalrotor.scannertool.ad.BaseAdView;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.locker.AppListManager;
import com.dalrotor.scannertool.locker.FontManager;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.locker.ServerConfigManager;
import com.dalrotor.scannertool.model.dao.LockerAppDao;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.page.base.BasePage;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.util.Analytics;
import com.dalrotor.scannertool.util.AppWhitelist;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.NetworkUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.util.ToastUtil;
import com.dalrotor.scannertool.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MainSecurityCard extends BasePage
    implements View.OnClickListener, MainPageScrollView.ScrollListener
{
    private AdLoader adManager;
    private ViewGroup cardRoot;
    private View adRootView;
    private MainPageScrollView scrollView;
    /**
     * True after the user scrolls the card into STATE_UP and false again after returning to
     * STATE_TOP; becomeVisible uses it to choose between refreshing the ad and restarting the
     * circle animation.
     */
    private boolean fullyScrolled;
    /**
     * Current unhandled problems from SecurityProblemDao; its size picks the status text and
     * colours, and the whole list is handed to the result screen when non-empty.
     */
    private ArrayList<SecurityProblemInfo> unHandledProblems = new ArrayList<>();
    /**
     * Package names from the last AppListManager callback, replaced on every loadLockerApps result
     * and forwarded to ChildLockerActivity as the import list.
     */
    private ArrayList<String> lockerPackageNames = new ArrayList<>();
    private ImageView securityBgView;
    private Animation circleAnimation;
    /**
     * Set by SecurityAdView.onAdShow; once true, scrolling up no longer requests an ad.
     */
    private boolean adDisplayed;

    public MainSecurityCard(Activity activity, int layoutId, boolean updateUI)
    {
        super(activity, layoutId, updateUI);
    }

    /**
     * Order matters here: cardRoot must be inflated and given to the scroll view before stubs are
     * bound, and unHandledProblems is filled before doInit calls refreshStatus, which reads it and
     * the status stub.
     */
    private void initViews()
    {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        LayoutInflater inflater = LayoutInflater.from(ApplicationEx.getInstance());
        cardRoot = (ViewGroup) inflater.inflate(R.layout.layout_security_card_root, null);
        ((LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams()).height = AppWhitelist.cardStubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(cardRoot.findViewById(R.id.layout_stub).getLayoutParams());
        adRootView = cardRoot.findViewById(R.id.layout_ad_root);
        ((LinearLayout) cardRoot.findViewById(R.id.layout_card_wrapper)).setMinimumHeight(AppWhitelist.cardMinHeight);
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Both stub ids map to the same layout_security_scan view, so either stub is tied to the
        // security scan area.
        HashMap<Integer, View> stubViews = new HashMap<Integer, View>()
        {
            {
                put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
                put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
            }
        };
        scrollView.bindStubAction(stubViews);
        unHandledProblems.addAll(SecurityProblemDao.getUnHandleProblem());
        FontManager.setFontTypeTransation(getView(), new int[]{R.id.tv_security_status});
        startCircleAnimation();
        initCooler();
        initClickCooler();
    }

    public void initCooler()
    {
        // Seeding with the current time and taking nextInt(10) gives 0 to 9, so temp is 5 to 14;
        // for example nextInt returning 3 yields 8, which is formatted as text into the cooler
        // description resource.
        int temp = new Random(System.currentTimeMillis()).nextInt(10) + 5;
        TextView introTextView = (TextView) cardRoot.findViewById(R.id.tv_feature_fill_cooler_des);
        introTextView.setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.feature_fill_cooler_des), temp + "")));
    }

    public void initClickCooler()
    {
        cardRoot.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hands the cooler action to the application object together with the host
                // activity.
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    @Override
    protected void doInit()
    {
        initViews();
        // The ad manager must exist before becomeVisible or onScroll call refreshAD, and
        // refreshStatus runs last because it uses views and the problem list set up in initViews.
        initAdManager();
        bindClickListeners();
        refreshStatus();
    }

    private void initAdManager()
    {
        SecurityAdView adView = new SecurityAdView(getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false);
        adManager = new AdLoader(adView);
        // Ads are requested only through refreshAD, from becomeVisible when fully scrolled and
        // from onScroll.
        adManager.setRefreshWhenClicked(true);
    }

    private void bindClickListeners()
    {
        // All nine ids route to this object's onClick; the last three are consumed by
        // onClickExtraButton before the switch.
        bindClicks(new int[]{R.id.layout_network_scan, R.id.layout_virus_scan, R.id.layout_spite_scan, R.id.layout_security_scan, R.id.layout_card_locker, R.id.tv_security_status, R.id.layout_main_battery, R.id.layout_main_boost, R.id.layout_main_cleaner}, this);
    }

    private void refreshStatus()
    {
        // With pending problems the count is formatted into un_deal_danger_tips and yellow
        // drawables are used, for example 3 problems gives the tips text with 3; with none, the
        // plain scan prompt and green drawables are shown.
        if (unHandledProblems.size() > 0)
        {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtil.getString(R.string.un_deal_danger_tips), unHandledProblems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center_yellow));
        } else
        {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center));
        }
        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub)).setText(findViewById(TextView.class, R.id.tv_security_status).getText());
        // The hot dot is shown only when the stored "last_hot_dot_feature" value equals 16; the
        // default 0 hides it.
        findViewById(R.id.tv_hotDot_security).setVisibility(16 == PreferenceManager.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        // Reloading here means the locker preview is rebuilt on every resume as well as at init.
        loadLockerApps();
    }

    /**
     * Looks up the background view and loads the animation only on the first call; later calls
     * reuse both and just restart the animation.
     */
    private void startCircleAnimation()
    {
        if (securityBgView == null)
        {
            securityBgView = findViewById(ImageView.class, R.id.iv_security_bg);
            circleAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }
        if (securityBgView != null && circleAnimation != null)
        {
            securityBgView.startAnimation(circleAnimation);
        }
    }

    /**
     * Only cancels the animation; the view and animation are kept so startCircleAnimation can
     * restart them.
     */
    private void stopCircleAnimation()
    {
        if (circleAnimation != null)
        {
            circleAnimation.cancel();
        }
    }

    @Override
    public void becomeVisible()
    {
        super.becomeVisible();
        // The two checks are exclusive: a card already scrolled up gets a fresh ad, while one at
        // rest gets its circle animation restarted.
        if (fullyScrolled)
        {
            adManager.refreshAD();
        }
        if (!fullyScrolled)
        {
            startCircleAnimation();
        }
    }

    @Override
    public void becomeInVisible()
    {
        super.becomeInVisible();
        stopCircleAnimation();
    }

    @Override
    public void onClick(View v)
    {
        // The battery, boost and cleaner shortcuts are handled there and return early, so the
        // switch below never sees those ids.
        if (onClickExtraButton(v))
        {
            return;
        }
        switch (v.getId())
        {
            case R.id.layout_network_scan:
            {
                // The network scan needs a connection; without one a long toast is shown and no
                // screen is opened.
                if (!NetworkUtil.isConnected(activityRef.get()))
                {
                    ToastUtil.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                    return;
                }
                // Each scan case labels its source through createActivityStartIntentWithFrom and
                // puts an integer scan_type extra (1, 4 and 32 in the three cases); the intent is
                // final so the delayed runnable can capture it.
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-WIFI");
                intent.putExtra("scan_type", 1);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // activityRef.get() is read when the runnable fires 200 ms later, not at
                        // click time.
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            case R.id.layout_virus_scan:
            {
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u75c5\u6bd2");
                intent.putExtra("scan_type", 4);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            case R.id.layout_spite_scan:
            {
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u6076\u610f");
                intent.putExtra("scan_type", 32);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            case R.id.layout_security_scan:
            case R.id.tv_security_status:
            {
                // With no pending problems a full scan starts; otherwise the result screen opens
                // directly with the current list.
                if (unHandledProblems.size() == 0)
                {
                    final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activityRef.get().startActivity(intent);
                        }
                    });
                } else
                {
                    final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    // putExtra with an ArrayList uses the Serializable overload, so the problem
                    // entries travel in serialized form.
                    intent.putExtra("unHandle_problem", unHandledProblems);
                    intent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            }
            case R.id.layout_card_locker:
            {
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "\u5e94\u7528\u9501-\u4ece\u4e3b\u9875\u5361\u7247\u8fdb\u5165");
                // True only when no app is locked yet, and the same value is sent under both
                // extras.
                boolean comeFromlockerCard = (LockerAppDao.getLockerAppList().size() == 0);
                intent.putExtra("comeFromlockerCard", comeFromlockerCard);
                intent.putExtra("main_cardview_open_guide_dialog", comeFromlockerCard);
                // Sends the suggestion list from the latest loadLockerApps callback, which is
                // empty if no result has arrived yet.
                intent.putStringArrayListExtra("showImportAppList", lockerPackageNames);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
        }

    }

    /**
     * Returns true when the id is one of the three shortcuts; these start their screens at once
     * with a plain Intent, unlike the delayed, source-labelled intents in onClick.
     */
    public boolean onClickExtraButton(View v)
    {
        Log.d("lol", "onClickExtraButton " + v.getId());
        Intent intent;
        switch (v.getId())
        {
            case R.id.layout_main_battery:
                intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            case R.id.layout_main_boost:
                intent = new Intent(activityRef.get(), ShortcutActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            case R.id.layout_main_cleaner:
                intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void pageOnResume()
    {
        super.pageOnResume();
        // Skipped until the page has initialized, since refreshStatus uses views and the scroll
        // view created in doInit.
        if (didInit())
        {
            // Clearing before addAll keeps the list equal to the DAO result instead of
            // accumulating duplicates across resumes.
            unHandledProblems.clear();
            unHandledProblems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshStatus();
        }
    }

    private void loadLockerApps()
    {
        AppListManager.getInstance().getShouldAppLockerList(true, new AppListManager.ResultListener()
        {
            @Override
            public void OnResultListener(Object result)
            {
                // The callback result is cast to a list of package names suggested for locking.
                List<String> userList = (List<String>) result;
                List<String> showList;
                List<String> lockerAppList = LockerAppDao.getLockerAppList();
                LinearLayout appListLayout = (LinearLayout) scrollView.findViewById(R.id.layout_card_locker_apps);
                // Views and names are cleared on each result so repeated refreshes do not stack
                // icons or duplicate entries.
                appListLayout.removeAllViews();
                lockerPackageNames.clear();
                lockerPackageNames.addAll(userList);
                // When apps are already locked, the check view is hidden and the description shows
                // their count via formatLocaleInteger, for example 2 locked apps gives 2 in
                // locker_card_des_none; no icons are added in this branch.
                if (lockerAppList.size() != 0)
                {
                    showList = lockerAppList;
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String securityAppLockerDes = ResourceUtil.getString(R.string.locker_card_des_none);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(securityAppLockerDes, FileSizeUtil.formatLocaleInteger(showList.size()))));
                } else
                {
                    // Otherwise the suggestions are previewed, with locker_tip as the description
                    // when there are none.
                    showList = userList;
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(userList.size() == 0 ? ResourceUtil.getString(R.string.locker_tip) : ResourceUtil.getString(R.string.feature_fill_locker_des));
                    // More than four apps: show three icons followed by a "more" icon
                    for (int i = 0; i < (showList.size() > 4 ? 3 : showList.size()); i++)
                    {
                        ImageView iconImageView = new ImageView(ApplicationEx.getInstance());
                        iconImageView.setImageBitmap(IconUtils.getPackageBitmapIcon(showList.get(i)));
                        // Each icon is a 40 dp square with a 16 dp right margin, aligned to the
                        // bottom of the row.
                        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40),
                            DensityUtil.dp2Px(40));
                        iconParam.rightMargin = DensityUtil.dp2Px(16);
                        iconParam.gravity = Gravity.BOTTOM;
                        iconImageView.setLayoutParams(iconParam);
                        appListLayout.addView(iconImageView);
                    }
                    if (showList.size() > 4)
                    {
                        ImageView iconImageView = new ImageView(ApplicationEx.getInstance());
                        iconImageView.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40),
                            DensityUtil.dp2Px(40));
                        iconParam.rightMargin = DensityUtil.dp2Px(16);
                        iconParam.gravity = Gravity.BOTTOM;
                        iconImageView.setLayoutParams(iconParam);
                        appListLayout.addView(iconImageView);
                    }

                }
            }
        });
    }

    @Override
    public void onScroll(int scrollY, int scrollState, boolean fromUser)
    {
        // An ad is requested when the card is up, scrolled past 5 dp, no ad has shown yet and the
        // server enables it; fromUser is not required, so this can repeat on each such callback
        // until onAdShow sets adDisplayed.
        if (MainPageScrollView.STATE_UP == scrollState && scrollY > DensityUtil.dp2Px(5) && !adDisplayed && ServerConfigManager.getInstance().isMainSecurityAdEnable())
        {
            adManager.refreshAD();
        }
        // Only user scrolls change fullyScrolled, and the analytics event is logged only on the
        // change from not scrolled to scrolled.
        if (MainPageScrollView.STATE_UP == scrollState && fromUser)
        {
            if (!fullyScrolled)
            {
                Analytics.logEvent("\u5b89\u5168\u4e3b\u9875\u4e0a\u6ed1");
            }
            fullyScrolled = true;
            stopCircleAnimation();
        } else if (MainPageScrollView.STATE_TOP == scrollState && fromUser)
        {
            fullyScrolled = false;
            // Returning to the top by hand restarts the circle that was stopped while scrolled up.
            startCircleAnimation();
        }
    }

    /**
     * Ad view bound to this page's root view; it supplies the card's layout resource, 8 dp side
     * margins and 24 dp media padding, and reports a shown ad back through adDisplayed.
     */
    private class SecurityAdView extends BaseAdView
    {
        public SecurityAdView(View view, String placementId, String placementIdFb, int customLayoutAd, String adPlaceName, boolean load)
        {
            super(view, placementId, placementIdFb, customLayoutAd, adPlaceName, load);
        }

        @Override
        public int getFbViewRes()
        {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft()
        {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight()
        {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft()
        {
            return DensityUtil.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight()
        {
            return DensityUtil.dp2Px(24);
        }

        @Override
        public void onAdShow()
        {
            super.onAdShow();
            // Marking the ad as shown stops onScroll from requesting more ads.
            adDisplayed = true;
        }
    }
}
