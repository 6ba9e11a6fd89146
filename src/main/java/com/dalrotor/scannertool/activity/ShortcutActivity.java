/*
 * Runs a one-screen memory boost with an ad. If the last saved boost was under 30 minutes ago,
 * onCreate goes straight to the result; otherwise it scans for cleanable items on a background
 * task, then on the UI thread starts the clean and plays a transition into the boost screen. The
 * boost screen flies package icons from four slots toward the center every second, while a
 * progress ring and a percent counter run for a duration derived from the package count.
 * showResult is gated by two flags, each set by a different path, and the activity finishes on a
 * short press, on an ad click, or 3 s after the result unless an ad has shown.
 */
package com.dalrotor.scannertool.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.ad.AdLoader;
import com.dalrotor.scannertool.ad.BaseAdView;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.locker.AppInfoManager;
import com.dalrotor.scannertool.locker.MemoryCleaner;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.PressState;
import com.dalrotor.scannertool.model.pojo.ItemInfo;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IconUtils;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutActivity extends BaseActivity implements MemoryCleaner.MemoryCleanCallback {

    /**
     * Distinct package names from the scan, used to drop duplicate item names before they are
     * copied into packageList.
     */
    HashSet<String> packageNames = new HashSet<>();
    /**
     * Packages whose icons are shown, in order. Filled from packageNames, then topped up to 12 in
     * startBoostAnim; iconIndex walks through it.
     */
    ArrayList<String> packageList = new ArrayList();
    /**
     * Items found by the scan. A shallow copy goes to the cleaner, and the size picks the tier in
     * randomBoostPercent.
     */
    ArrayList<ItemInfo> cleanableItems = new ArrayList();
    /**
     * Keys 0 to 3 map to the four icon views. Filled only after the transition animation ends.
     */
    SparseArray<IconSlot> iconSlots = new SparseArray<>();
    /**
     * Next position in packageList to load into a slot. It only increases.
     */
    int iconIndex = 0;
    /**
     * Set once iconUpdater has loaded every entry of packageList. After that, the end of an icon
     * animation may open the result.
     */
    AtomicBoolean boostDone = new AtomicBoolean(false);

    RelativeLayout scanLayout;
    RelativeLayout boostLayout;
    ImageView scanIcon;
    CircleProgressBar progressBar;
    TextView percentText;
    Animation rotateAnimation;

    private AdLoader adManager;
    private boolean adShown = false;

    /**
     * Baseline for keeping the scan on screen at least 2 s.
     */
    private long scanStartTime;

    /**
     * Both flags start true, so showResult(false) from onCreate passes the gate when the scan is
     * skipped. startBoostAnim clears both; resultReady is set by the progress timer and
     * animationDone by the icon listener.
     */
    private boolean resultReady = true;
    private boolean animationDone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = AppConfig.get().getLanguage();
        int layoutId = lang.equals("tr") ? R.layout.activity_shortcut_tr : R.layout.activity_shortcut;

        setContentView(layoutId);

        bindViews();
        setupAd();

        // 1800000 ms is 30 minutes. Inside that window the scan is skipped, and false keeps the
        // saved time unchanged.
        if (System.currentTimeMillis() - PreferenceManager.getLong("last_boost_time", 0L) < 1800000L) {
            showResult(false);
        } else {
            startScan();
        }

        // PressState events arrive on the main thread in onEventMainThread until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating icon task so it no longer posts work for this activity.
        TaskScheduler.removeScheduledTask(iconUpdater);
        EventBus.getDefault().unregister(this);

        if (adManager != null) {
            adManager = null;
        }
    }

    /**
     * A short press closes the screen; long presses are ignored.
     */
    public void onEventMainThread(PressState pressState) {
        if (!pressState.longPress) {
            finish();
        }
    }

    private void setupAd() {
        String config = "ca-app-pub-0000000000000000/0000000000";
        // Wraps the window's decor view. Its onAdShow sets adShown, which cancels the auto-finish
        // in showResult, and its onAdClicked finishes the activity.
        ShortcutAdView adView = new ShortcutAdView(getWindow().getDecorView(), "", config, 2, "", false);
        adManager = new AdLoader(adView);
        adManager.refreshAD();
    }

    private void bindViews() {
        scanLayout = (RelativeLayout) findViewById(R.id.layout_scan);
        boostLayout = (RelativeLayout) findViewById(R.id.layout_boost);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        progressBar = (CircleProgressBar) findViewById(R.id.cpb_boost_circle_bar);
        percentText = (TextView) findViewById(R.id.tv_boost_percent);
        // Counter starts at a localized 0 until startPercentCounter drives it.
        percentText.setText(FileSizeUtil.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");

        // adjust ad view position according to screen height
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        // A top margin equal to the screen height puts the ad container below the visible area;
        // slideAdView later moves it up.
        int screenHeight = DensityUtil.getScreenHeight();
        params.topMargin = screenHeight;
        findViewById(R.id.linAdView).setLayoutParams(params);
    }

    private void startScan() {
        Logger.d("ShortcutActivity", "startScan");
        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);
        startScanAnimation();

        // The cleanable list is built off the UI thread; all field writes happen in the UI-thread
        // task posted below.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The UI step below waits 2000 ms minus the scan time, clamped to 0: a 600 ms scan
                // waits 1400 ms, and a 2500 ms scan waits 0.
                final List<ItemInfo> cleanables = MemoryCleaner.getInstance().getCanCleanList(true, true);

                // scan at least 2s
                TaskScheduler.scheduleTaskOnUiThread(
                        Math.max(0L, 2000L - (System.currentTimeMillis() - scanStartTime)),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task can run after the user has left, so it touches
                                // no views or state then.
                                if (isFinishing()) {
                                    return;
                                }

                                // Two items sharing a name add one entry to packageList. The order
                                // comes from HashSet iteration.
                                cleanableItems.addAll(cleanables);

                                for (ItemInfo itemInfo : cleanables) {
                                    packageNames.add(itemInfo.name);
                                }
                                packageList.addAll(packageNames);

                                // The clean starts 1 s later on a shallow copy, so the cleaner
                                // gets its own list separate from cleanableItems.
                                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                                    @Override
                                    public void run() {
                                        MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this,
                                                (ArrayList) cleanableItems.clone(), 50L);
                                    }
                                });

                                // The transition starts now, without waiting for the clean.
                                hideDescription();
                            }
                        });
            }
        });
    }

    private void startScanAnimation() {
        // A linear interpolator keeps the scan rotation at constant speed.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(rotateAnimation);
        scanStartTime = System.currentTimeMillis();
    }

    private void hideDescription() {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        playTransitionAnimation();
    }

    /**
     * The scan icon shrinks and fades out about its center over 800 ms, and fillAfter keeps it
     * hidden. The posted task then grows the boost center in over 1000 ms.
     */
    private void playTransitionAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(800L);

        TaskScheduler.scheduleTaskOnUiThread(0L, new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setDuration(1000L);
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Slots must exist before startBoostAnim schedules iconUpdater, which
                        // reads iconSlots. The progress ring and counter share getBoostDuration.
                        createIconSlots();
                        startBoostAnim();
                        startProgressAnim();
                        startPercentCounter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(animationSet);
            }
        });
        // The rotation is cleared so the shrink set replaces it on the scan icon.
        scanIcon.clearAnimation();
        scanIcon.startAnimation(animationSet);
    }

    /**
     * Center of layout_anim_center in its parent's coordinates, computed with int sums and
     * division. Left 100 and right 300 give 200.
     */
    private float[] getAnimCenter() {
        RelativeLayout animLayout = (RelativeLayout) findViewById(R.id.layout_anim_center);
        float center[] = new float[2];
        center[0] = (animLayout.getLeft() + animLayout.getRight()) / 2;
        center[1] = (animLayout.getTop() + animLayout.getBottom()) / 2;
        return center;
    }

    /**
     * Top-left x/y that places the view's center on the animation center. For center (200, 400)
     * and a 48x48 view this gives (176, 376); a null view gives (0, 0).
     */
    private float[] getTargetOffset(View view) {
        float[] offset;
        if (view == null) {
            offset = new float[2];
            offset[0] = 0;
            offset[1] = 0;
        } else {
            float[] center = getAnimCenter();
            offset = new float[2];
            offset[0] = center[0] - view.getWidth() / 2;
            offset[1] = center[1] - view.getHeight() / 2;
        }

        return offset;
    }

    /**
     * Counts the slots whose animator is running and answers whether exactly one is. Keys 0 to 3
     * match the loop indices.
     */
    private boolean isSingleAnimRunning() {
        synchronized (iconSlots) {
            int runningCount = 0;
            for (int i = 0; i < iconSlots.size(); i++) {
                if (iconSlots.get(i).iconAnimator.isRunning()) {
                    runningCount++;
                }
            }
            if (1 == runningCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the view from its current spot to the center while fading to 0 and shrinking to 20%,
     * over 500 ms with acceleration. Every slot shares iconAnimListener, and the set is restarted
     * on each tick.
     */
    private AnimatorSet createIconAnimator(View view) {
        float[] endPos = getTargetOffset(view);

        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", view.getX(), endPos[0]);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", view.getY(), endPos[1]);
        ObjectAnimator animAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f);
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.2f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.2f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(animX).with(animY).with(animAlpha).with(animScaleX).with(animScaleY);
        animatorSet.setDuration(500L);
        animatorSet.addListener(iconAnimListener);
        return animatorSet;
    }

    /**
     * Indexes 0 to 3 pick the matching image view. pending stays false until iconUpdater loads an
     * icon.
     */
    private IconSlot createIconSlot(int index) {
        IconSlot iconSlot = new IconSlot();

        switch (index) {
            case 0:
                iconSlot.icon = (ImageView) findViewById(R.id.iv_object_0);
                break;

            case 1:
                iconSlot.icon = (ImageView) findViewById(R.id.iv_object_1);
                break;

            case 2:
                iconSlot.icon = (ImageView) findViewById(R.id.iv_object_2);
                break;

            case 3:
                iconSlot.icon = (ImageView) findViewById(R.id.iv_object_3);
                break;
        }

        iconSlot.iconAnimator = createIconAnimator(iconSlot.icon);
        iconSlot.pending = false;
        return iconSlot;
    }

    private void createIconSlots() {
        for (int i = 0; i < 4; i++) {
            iconSlots.put(i, createIconSlot(i));
        }
    }

    private void startBoostAnim() {
        Logger.d("ShortcutActivity", "startBoostAnim");
        // Tops the list up to 12 from installed packages, skipping names already present. 5
        // scanned names gain 7; a scan of 12 or more is kept as is.
        if (packageList.size() < 12) {
            List<PackageInfo> packageInfoList = AppInfoManager.getInstance().getPackageInfoList(false);
            for (PackageInfo info : packageInfoList) {
                if (packageList.contains(info.packageName)) {
                    continue;
                }

                packageList.add(info.packageName);
                if (packageList.size() >= 12) {
                    break;
                }
            }
        }

        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);

        // Clearing both gates makes showResult wait for both the progress timer and the last icon
        // animation.
        resultReady = false;
        animationDone = false;

        // iconUpdater runs now and then every second until showResult removes it.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 1000L, iconUpdater);
    }

    /**
     * Each tick loads up to four next icons into the slots in order, marks them pending, and
     * staggers their animations. With 12 packages, three ticks load 0 to 3, 4 to 7 and 8 to 11,
     * and the third sets boostDone.
     */
    private Runnable iconUpdater = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    synchronized (packageList) {
                        for (int i = 0; i < iconSlots.size() && iconIndex < packageList.size(); ++i) {
                            String packageName = packageList.get(iconIndex);
                            IconSlot iconSlot = iconSlots.get(i);
                            iconSlot.icon.setImageDrawable(IconUtils.getPackageIcon(packageName));
                            iconSlot.pending = true;
                            iconIndex++;
                        }
                    }

                    // An empty packageList sets boostDone on the first tick, with no slot pending.
                    if (iconIndex >= packageList.size()) {
                        boostDone.set(true);
                    }

                    startIconAnimations();
                }
            });
        }
    };

    private Animator.AnimatorListener iconAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Once all icons are loaded, an animation ending while exactly one slot runs marks the
            // icon phase done. showResult still waits for resultReady.
            if (boostDone.get() && isSingleAnimRunning()) {
                Logger.d("shortcut", "all played ....");
                animationDone = true;
                showResult(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Slot i starts i×200 ms after the tick: 0, 200, 400 and 600 ms. Only pending slots animate,
     * so a partial last batch plays fewer icons.
     */
    private void startIconAnimations() {
        for (int i = 0; i < iconSlots.size(); i++) {
            final IconSlot slot = iconSlots.get(i);
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    if (slot.pending) {
                        slot.icon.setVisibility(View.VISIBLE);
                        slot.iconAnimator.start();
                        slot.pending = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // One second per full batch of four plus 500 ms, using integer division. 12 packages give
        // 3500 ms, and so do 14.
        long duration = packageList.size() / 4 * 1000L + 500L;
        Logger.d("shortcut", "duration: " + duration);

        return duration;
    }

    private void startProgressAnim() {
        progressBar.setProgressAnim(100);
        progressBar.setAnimationDuration(getBoostDuration());
        progressBar.startCustomAnimation();

        // Whichever comes second, this timer or the last icon end, opens the result.
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                resultReady = true;
                showResult(true);
            }
        });
    }

    private void startPercentCounter() {
        // Counts 0 to 100 over the same duration as the ring, formatting each frame in the locale.
        final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(getBoostDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (Integer) valueAnimator.getAnimatedValue();
                percentText.setText(FileSizeUtil.formatLocaleInteger(animatedValue));
            }
        });
        animator.start();
    }

    private void showResult(boolean saveBoostTime) {
        Logger.d("ShortcutActivity", "showResult");
        // Both gates must be true, so the first of the two boost paths to finish returns here.
        if (!animationDone || !resultReady) {
            return;
        }

        if (saveBoostTime) {
            // Only the boost paths pass true, so a skipped scan does not restart the 30-minute
            // window.
            PreferenceManager.setLong("last_boost_time", System.currentTimeMillis());
        }

        // Stops the icon ticks before swapping the boost screen for the ad container.
        TaskScheduler.removeScheduledTask(iconUpdater);
        findViewById(R.id.linAdView).setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);

        int percent = randomBoostPercent();
        // Zero means no cleanable items and shows the best_performance text. Otherwise a value
        // such as "9%" is inserted into boost_memory and rendered as HTML.
        if (percent > 0) {
            findViewById(TextView.class, R.id.tvAppOptimization).setText(
                    Html.fromHtml(String.format(ResourceUtil.getString(R.string.boost_memory), percent + "%"))
            );
        } else {
            findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
        }

        slideAdView();

        // Finishes after 3 s unless an ad shows first; adShown is checked again when the timer
        // fires.
        if (!adShown) {
            TaskScheduler.scheduleTaskOnUiThread(3000L, new Runnable() {
                @Override
                public void run() {
                    if (!adShown) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * The tier is set by the item count: 0 gives 0, 1 to 3 give 2 to 6, 4 to 8 give 7 to 11, and 9
     * or more give 12 to 16. nextInt(5) yields 0 to 4.
     */
    private int randomBoostPercent() {
        final int TIER1_COUNT = 4;
        final int TIER2_COUNT = 9;

        int cleanItems = cleanableItems.size();
        Random random = new Random();
        if (0 == cleanItems) {
            return 0;
        } else if (cleanItems < TIER1_COUNT) {
            return random.nextInt(5) + 2;
        } else if (cleanItems < TIER2_COUNT) {
            return random.nextInt(5) + 7;
        } else {
            return random.nextInt(5) + 12;
        }
    }

    private void slideAdView() {
        int screenHeight = DensityUtil.getScreenHeight();
        // Moves the container up by half of the screen height plus 300 dp over 1 s. A 1920 px
        // screen with dp2Px(300) at 900 gives -1410.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.linAdView), "translationY", 0, -(screenHeight + DensityUtil.dp2Px(300)) / 2);
        animator.setDuration(1000L);
        animator.start();
    }

    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String pkg, long size) {

    }

    @Override
    public void onCleanFinish() {

    }

    /**
     * Per-slot state: the view, its reusable animator, and whether a newly loaded icon is waiting
     * to animate.
     */
    class IconSlot {
        ImageView icon;
        AnimatorSet iconAnimator;
        boolean pending;
    }

    /**
     * Supplies shortcut-specific ad layouts and 8 dp media padding.
     */
    private class ShortcutAdView extends BaseAdView {

        public ShortcutAdView(View view, String placementId, String placementIdFb, int adSource, String adPlaceName, boolean rewarded) {
            super(view, placementId, placementIdFb, adSource, adPlaceName, rewarded);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int adType, boolean isApp) {
            // isApp picks the app-install or content layout; adType does not affect the choice.
            if (isApp) {
                return R.layout.layout_admob_advanced_app_install_ad_for_shortcut;
            } else {
                return R.layout.layout_admob_advanced_content_ad_for_shortcut;
            }
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean clicked) {
            super.onAdClicked(clicked);
            finish();
        }
    }
}
