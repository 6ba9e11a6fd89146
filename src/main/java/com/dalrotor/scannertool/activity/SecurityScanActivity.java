/*
 * Runs a device security scan as an animated screen. onCreate loads the looping scan sound and the
 * views, then after 500 ms startScan builds a ScanPipeline whose listener callbacks store each
 * action's ScanResultItem in scanItems and refresh the list adapter. The percentage shown is
 * driven separately by progressTicker, which updatePercentage reschedules at a rate worked out
 * from the remaining distance. After the last action, showResult collects the items and either
 * opens the policy result screen at once or plays two fade animations first. The callbacks, the
 * ticker and the exit path all share hasThreat, pendingProgress, progressPercent and canFinish.
 */
package com.dalrotor.scannertool.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.locker.FontManager;
import com.dalrotor.scannertool.locker.HotDotHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.model.event.SwitchState;
import com.dalrotor.scannertool.model.pojo.ScanResultItem;
import com.dalrotor.scannertool.model.pojo.SecurityProblemInfo;
import com.dalrotor.scannertool.scan.action.ScanAction;
import com.dalrotor.scannertool.scan.action.ScanPipeline;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.util.FileSizeUtil;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.ResourceUtil;
import com.dalrotor.scannertool.view.FeatureFillView;
import com.dalrotor.scannertool.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends BaseActivity {

    /**
     * Looping scan sound; it is null after stopAudio has released it, which is what the null
     * checks in onClickAudio and stopAudio rely on.
     */
    public MediaPlayer mpintro;
    public ImageView mMuteAudio;
    public InterstitialAd mInterstitialAd;
    /**
     * Percentage currently displayed; only the ticker raises it, and startScan resets it to 0.
     */
    private int progressPercent = 0;
    /**
     * Random stopping point from 90 to 98 inclusive, picked in startScan; the ticker halts on it
     * once the last action is running.
     */
    private int targetPercent = 0;
    /**
     * Sticky once true: the finish and error handlers only re-evaluate it while it is still false,
     * so one unsafe item marks the whole scan.
     */
    private boolean hasThreat;//true表示有风险，false表示安全
    private ScanPipeline scanTask;
    /**
     * Keyed by result type, so an action's start, update and finish callbacks overwrite one entry,
     * and index order (used by the adapter and showResult) is ascending key, not arrival order.
     */
    private SparseArray<ScanResultItem> scanItems = new SparseArray<>();
    private ScanAdapter scanAdapter;
    private ListView scanList;
    private TextView percentText;
    private TextView percentSignText;
    private Animation rotateAnimation;
    /**
     * One-percent steps the ticker still owes; the start, finish and error handlers set it and the
     * ticker counts it down.
     */
    private int pendingProgress;
    /**
     * Set once a result screen is requested, so onFinish does not also send the user back to the
     * main screen.
     */
    private boolean resultOpened;
    private int primaryColor = ResourceUtil.getColor(R.color.color_4A90E2);
    private int warningColor = ResourceUtil.getColor(R.color.color_F5A623);
    /**
     * Taken from the "scan_type" extra; 1 is the wifi case for title, timestamps and feature type,
     * and 16 makes the pipeline scan the single package from the "package_name" extra.
     */
    private int scanType;
    /**
     * Cleared while the result animations play; a back press then still shows the ad and stops the
     * sound, but neither cancels the pipeline nor finishes.
     */
    private boolean canFinish = true;

    /**
     * Loading starts at creation; showInterstitialAd shows nothing if loading has not completed by
     * the time onFinish runs.
     */
    public void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The "audio_virus" preference defaults to true. Each click flips it, pauses or resumes the
     * looping player until stopAudio has released it, and swaps the icon.
     */
    public void onClickAudio(View view) {
        boolean audio = PreferenceManager.getBoolean("audio_virus", true);
        if (audio) {
            if (mpintro != null) {
                mpintro.pause();
            }
            PreferenceManager.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);

        } else {
            if (mpintro != null) {
                mpintro.start();
            }
            PreferenceManager.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turkish gets its own layout; both layouts need every view id that loadAudio and
        // initViews look up, or those lookups return null.
        setContentView(AppConfig.get().getLanguage().equals("tr") ? R.layout.activity_security_scan_tr : R.layout.activity_security_scan);
        initInterstitialAd();
        loadAudio();
        initViews();
        // Audio and views are ready first; the scan starts 500 ms later only if the screen is not
        // already finishing, so a quick back press keeps the pipeline from ever starting.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startScan();
                }
            }
        });
    }

    /**
     * This can run more than once, from a back press, again after the result opens and at
     * destroy; the released player is dropped, so later calls find none.
     */
    public void stopAudio() {
        if (mpintro == null) {
            return;
        }
        // If stop or release throws, the error is printed and mpintro keeps its reference, since
        // the null assignment is skipped.
        try {
            mpintro.stop();
            mpintro.release();
            mpintro = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common exit path for back presses and for a started result screen. The ad and the sound stop
     * happen on every call; cancelling, routing and finishing only when canFinish is true. When no
     * result was opened and MainActivity is not running, the user is sent to the intent
     * HotDotHelper builds, provided shouldBackToMain allows it.
     */
    public void onFinish() {
        showInterstitialAd();
        stopAudio();
        if (canFinish) {
            if (scanTask != null) {
                scanTask.cancel();
            }
            if (!resultOpened && !MainActivity.isRunning) {
                if (shouldBackToMain()) {
                    startActivity(HotDotHelper.getBackDestIntent(this));
                }
            }
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without onFinish (rotation, system) must not leave the player looping
        // nor its scan running on to open a result screen.
        stopAudio();
        if (scanTask != null) {
            scanTask.cancel();
        }
    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * MediaPlayer.create returns a prepared player for the bundled sound; it is set to loop and
     * started only when "audio_virus" is on, otherwise it stays prepared so onClickAudio can start
     * it later.
     */
    public void loadAudio() {
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = (ImageView) findViewById(R.id.audio_icon);
        mpintro = MediaPlayer.create(this, R.raw.virusscan);
        mpintro.setLooping(true);
        if (PreferenceManager.getBoolean("audio_virus", true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            mpintro.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Posts SwitchState with true and the feature type from the launching intent; showResult
        // posts the same type with false once a result is produced.
        EventBus.getDefault().post(new SwitchState(true, getIntent().getIntExtra(FeatureFillView.KEY_FEATURE_TYPE, 0)));
        onFinish();
    }

    private void initViews() {
        scanType = getIntent().getIntExtra("scan_type", 0);
        percentText = (TextView) findViewById(R.id.tvPercent);
        percentSignText = (TextView) findViewById(R.id.tvPercent2);
        percentText.setText(FileSizeUtil.formatLocaleInteger(0));
        percentSignText.setText("%");

        scanList = (ListView) findViewById(R.id.lv_scan_process);
        scanAdapter = new ScanAdapter(this);
        scanList.setAdapter(scanAdapter);
        scanList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The || tests getChildCount first, so firstView is never dereferenced on an empty
                // list; the cover shows only while the first row is not flush with the top.
                View firstView = absListView.getChildAt(0);
                if (absListView.getChildCount() == 0 || firstView.getTop() == 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
            }
        });

        // The rotation runs until fadeOutScanIcon cancels it.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(rotateAnimation);

        // Title by scanType: 1 wifi, 4 and 16 virus, 32 malware, anything else the general
        // security title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan : (4 == scanType ? R.string.page_virus_scan : (32 == scanType ? R.string.page_malware_scan : (16 == scanType ? R.string.page_virus_scan : R.string.page_security_scan))));

        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tvPercent, R.id.tvPercent2, R.id.tv_secure});
    }

    public void startScan() {
        // Math.random() is below 1, so 90 plus under 9 truncates to a value from 90 to 98.
        targetPercent = (int) (90 + Math.random() * 9);

        // Restarting cancels any earlier pipeline and clears the items, list and percentage before
        // a new pipeline is built.
        if (scanTask != null) {
            scanTask.cancel();
        }
        progressPercent = 0;
        scanItems.clear();
        scanAdapter.notifyDataSetChanged();
        scanTask = new ScanPipeline(new ScanAction.ScanListener() {
            @Override
            public void onScanActionStart(ScanResultItem action) {
                // Each starting action re-aims the ticker at the pipeline's reported percentage:
                // the gap becomes pendingProgress and the action's timestamp divided by it becomes
                // the tick period. For example timestamp 2000, pipeline at 40 and 30 shown give 10
                // steps at a period of 200. A zero gap leaves the running ticker unchanged.
                scanItems.put(action.result.getType(), action);
                scanAdapter.notifyDataSetChanged();

                // The last row holds the highest result type, which is not necessarily the action
                // that just started.
                scanList.smoothScrollToPosition(scanItems.size() - 1);
                pendingProgress = scanTask.getPercentage() - progressPercent;
                if (pendingProgress != 0) {
                    updatePercentage(action.timestamp / pendingProgress);
                }
            }

            @Override
            public void onScanActionUpdated(ScanResultItem action) {
                scanItems.put(action.result.getType(), action);
                // With more than three entries the cover is shown directly, without waiting for
                // the scroll listener.
                if (scanItems.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                scanAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanResultItem action) {
                scanItems.put(action.result.getType(), action);
                scanAdapter.notifyDataSetChanged();

                // The threat check, the final countdown and runNextAction are handed to
                // TaskScheduler.runOnUiThread, after the list has been refreshed.
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasThreat) {
                            hasThreat = !isItemSafe(action);
                        }
                        // On the last action the distance to 100 is played out over about 1000:
                        // with 92 shown, 8 steps at a period of 125. At 100 already it is forced
                        // to 1 so the division never divides by zero. showResult follows 1200
                        // later.
                        if (scanTask.isLastAction()) {
                            pendingProgress = 100 - progressPercent;
                            if (pendingProgress == 0) {
                                //之前已经是100%了
                                pendingProgress = 1;
                            }
                            updatePercentage(1000 / pendingProgress);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }
                        scanTask.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResultItem action) {
                scanItems.put(action.result.getType(), action);
                scanAdapter.notifyDataSetChanged();

                // Treated like a finish, so the failed item still appears in the list and counts
                // in the threat check, but it is scheduled with no delay and on the last action
                // showResult runs at once rather than 1200 later.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasThreat) {
                            hasThreat = !isItemSafe(action);
                        }
                        if (scanTask.isLastAction()) {
                            pendingProgress = 100 - progressPercent;
                            if (pendingProgress == 0) {
                                //之前已经是100%了
                                pendingProgress = 1;
                            }
                            updatePercentage(1000 / pendingProgress);
                            showResult();
                        }
                        scanTask.runNextAction();

                    }
                });
            }
        }, scanType);
        // For a single-app scan the package is set before init and start are called.
        if (16 == scanType) {
            String pkg = getIntent().getStringExtra("package_name");
            scanTask.setSingleAppInfo(pkg);
        }
        scanTask.init();
        scanTask.start();
    }

    /**
     * Removes any running ticker before scheduling a new one at period cost, so the latest
     * caller's rate wins; if scheduling throws, the error is printed and no ticker runs until the
     * next call.
     */
    public void updatePercentage(long cost) {
        try {
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, cost, progressTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Advances the shown percentage by one on every tick until the pending steps run out
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The count is decremented on the UI thread, which also sets it, just before the
            // check, so a pendingProgress of N yields exactly N increments and the ticker removes
            // itself on tick N+1.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingProgress--;
                    if (pendingProgress < 0) {
                        TaskScheduler.removeScheduledTask(progressTicker);
                    } else {
                        progressPercent++;
                        // The target stop only applies while the last action runs, so earlier the
                        // count may pass targetPercent. With target 95 and 92 shown when the last
                        // action finishes, the display halts at 95 although 8 steps were owed.
                        boolean islast = scanTask.isLastAction();
                        if (progressPercent == targetPercent & islast) {
                            // stop at the target percentage once the last action is running
                            progressPercent = targetPercent;
                            TaskScheduler.removeScheduledTask(progressTicker);
                        }
                        // formatLocaleInteger gives locale digits; the sign sits in its own view.
                        percentText.setText(FileSizeUtil.formatLocaleInteger(progressPercent) + "");
                        percentSignText.setText("%");
                    }
                }
            });
        }
    };

    /**
     * First stage of the result animation: stops the rotation, fades the scanning icon out over
     * 100 ms, and only when that fade ends starts animateToResult with the same list.
     */
    private void fadeOutScanIcon(final ArrayList<ScanResultItem> result) {
        final ImageView iconRotate = findViewById(ImageView.class, R.id.iv_security_scanning);
        rotateAnimation.cancel();
        ObjectAnimator hideScan = ObjectAnimator.ofFloat(iconRotate, "alpha", 1F, 0F);
        hideScan.setDuration(100);
        hideScan.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animateToResult(result);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        hideScan.start();
    }

    /**
     * Second stage: over 1500 ms the scan area and list fade out while the accept icon fades in
     * and grows from 0.1 scale, and the result text fades in, all at once. At the end the
     * non-policy result screen is requested and canFinish restored, before the onFinish that
     * openResultScreen schedules 500 ms later runs.
     */
    private void animateToResult(final ArrayList<ScanResultItem> result) {
        RelativeLayout layoutScan = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView iconResult = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout layoutList = findViewById(RelativeLayout.class, R.id.layout_list_container);
        LinearLayout layoutResult = findViewById(LinearLayout.class, R.id.layout_result_accept);

        ObjectAnimator hideScan = ObjectAnimator.ofFloat(layoutScan, "alpha", 1F, 0F);
        ObjectAnimator hideList = ObjectAnimator.ofFloat(layoutList, "alpha", 1F, 0F);

        ObjectAnimator snapResult = ObjectAnimator.ofFloat(iconResult, "alpha", 0F, 1F);
        ObjectAnimator snapScaleX = ObjectAnimator.ofFloat(iconResult, "scaleX", 0.1F, 1F);
        ObjectAnimator snapScaleY = ObjectAnimator.ofFloat(iconResult, "scaleY", 0.1F, 1F);

        ObjectAnimator fadeInText = ObjectAnimator.ofFloat(layoutResult, "alpha", 0F, 1F);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                openResultScreen(false, result);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.play(hideScan).with(hideList).with(snapResult).with(snapScaleX).with(snapScaleY).with(fadeInText);
        animatorSet.start();
    }

    /**
     * canFinish is cleared before any animation starts, so a back press during either stage cannot
     * finish the screen.
     */
    private void startResultFlow(final ArrayList<ScanResultItem> result) {
        canFinish = false;
        fadeOutScanIcon(result);
    }

    /**
     * withPolicy picks SecurityScanResultActivity, otherwise SecurityResultAdActivity. The items,
     * the caller's parent_type, feature type 32 for the wifi case or 64 otherwise and the
     * back-to-main flag are passed on. The start waits 500 ms and is skipped if the screen is
     * already finishing; onFinish then closes this screen.
     */
    private void openResultScreen(boolean withPolicy, ArrayList<ScanResultItem> result) {
        final Intent intent = IntentUtil.createActivityStartIntent(this, withPolicy ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);

        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", result);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.KEY_FEATURE_TYPE, 1 == scanType ? 32 : 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultOpened = true;

        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(intent);
                    onFinish();
                }
            }
        });
    }

    /**
     * It can be reached from delayed tasks after the user has left, hence the isFinishing guard.
     * The scan time goes to last_security_scan and to either last_wifi_scan (type 1) or
     * last_virus_scan.
     */
    public void showResult() {
        if (isFinishing()) {
            return;
        }
        long now = System.currentTimeMillis();
        PreferenceManager.setLong("last_security_scan", now);
        HotDotHelper.resetHotDotInfo(16);
        if (1 == scanType) {
            PreferenceManager.setLong("last_wifi_scan", now);
        } else {
            PreferenceManager.setLong("last_virus_scan", now);
        }
        final ArrayList<ScanResultItem> result = new ArrayList<>();
        boolean hasExtraInfo = false;
        // hasExtraInfo is set only by an extra that is a non-empty List, as virus and spite-app
        // results carry; then the policy screen opens at once, otherwise the animated path runs.
        for (int i = 0; i < scanItems.size(); i++) {
            ScanResultItem item = scanItems.valueAt(i);
            result.add(item);
            // A root result carries one SecurityProblemInfo, not a List, as its extra.
            if (item.extra instanceof List) {
                if (((List) item.extra).size() > 0) {
                    hasExtraInfo = true;
                }
            }
        }
        if (!hasExtraInfo) {
            startResultFlow(result);
        } else {
            openResultScreen(true, result);
        }
        // Posted after either result path has begun, with false as the first argument.
        EventBus.getDefault().post(new SwitchState(false, getIntent().getIntExtra(FeatureFillView.KEY_FEATURE_TYPE, 0)));

        resultOpened = true;
    }

    /**
     * The four network kinds count as safe outright. Root is unsafe only when its
     * SecurityProblemInfo is not trusted; virus and spite-app only when their list is non-empty. A
     * null extra means safe, and an unknown result is logged and treated as safe, so it never sets
     * hasThreat.
     */
    private boolean isItemSafe(ScanResultItem item) {
        switch (item.result) {
            case ACTION_WIFI_ENCRYPT:
                //没发现问题
                return true;
            case ACTION_SSL_SAFE:
                //没发现问题
                return true;
            case ACTION_ARP_SAFE:
                //没发现问题
                return true;
            case ACTION_DNS_SAFE:
                //没发现问题
                return true;
            case ACTION_ROOT_SAFE:
                if (null != item.extra) {
                    SecurityProblemInfo problemInfo = (SecurityProblemInfo) item.extra;
                    if (!problemInfo.trusted) {
                        return false;
                    }
                }
                return true;
            case ACTION_VIRUS:
                if (null != item.extra) {
                    List problemInfo = (List) item.extra;
                    if (problemInfo.size() > 0) {
                        return false;
                    }
                }
                return true;
            case ACTION_SPITE_APP:
                if (null != item.extra) {
                    List problemInfo = (List) item.extra;
                    if (problemInfo.size() > 0) {
                        return false;
                    }
                }
                return true;
            default:
                Logger.error(new Exception("unhandled Action Result" + item.result));
                return true;
        }
    }

    /**
     * Shows scanItems by index in key order; rows are inflated from the activity, not from the
     * context argument.
     */
    class ScanAdapter extends BaseAdapter {
        public ScanAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return scanItems != null ? scanItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return scanItems.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Fonts are set once per new row; recycled rows keep theirs.
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout.layout_security_scan_item, null);

                FontManager.setFontType((TextView) convertView.findViewById(R.id.tvDesc));
            }
            // Row state comes from item.type; the finished icon shows a warning when hasProblem is
            // true.
            ScanResultItem item = (ScanResultItem) getItem(position);
            TextView name = (TextView) ViewFinder.get(convertView, R.id.tvDesc);
            name.setText(item.name);
            // types 1 and 2 are still scanning, 3 and 4 are finished
            if (item.type == 1 || item.type == 2) {
                ((ProgressBar) ViewFinder.get(convertView, R.id.pb_scanning)).setVisibility(View.VISIBLE);
                ((ImageView) ViewFinder.get(convertView, R.id.iv_status)).setVisibility(View.GONE);
            } else if (item.type == 3 || item.type == 4) {
                ((ProgressBar) ViewFinder.get(convertView, R.id.pb_scanning)).setVisibility(View.GONE);
                ((ImageView) ViewFinder.get(convertView, R.id.iv_status)).setBackgroundResource(item.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                ((ImageView) ViewFinder.get(convertView, R.id.iv_status)).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
