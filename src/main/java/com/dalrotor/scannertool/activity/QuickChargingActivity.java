/*
 * Full-screen charging page that hosts a ChargingPageView inside a scroll view and is dismissed by
 * swiping up from the bottom edge. A touch listener lets only gestures that start in the bottom 72
 * dp reach the scroll view. The scroll listener then drives the page's unlock animation and, on
 * release, either slides the page away and finishes or snaps it back. The page also finishes on
 * the finish broadcast or on a PressState event that is not a long press. The receiver and
 * EventBus registration made in onCreate are removed in onDestroy.
 */
package com.dalrotor.scannertool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.CallerInfo;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.page.charging.ChargingPageView;
import com.dalrotor.scannertool.util.AppConfig;
import com.dalrotor.scannertool.model.event.PressState;
import com.dalrotor.scannertool.model.event.ChargingEvent;
import com.dalrotor.scannertool.util.DensityUtil;
import com.dalrotor.scannertool.view.ObservableScrollView;

import de.greenrobot.event.EventBus;

/**
 * 锁屏页
 */

public class QuickChargingActivity extends BaseActivity {



    /**
     * True from an ACTION_DOWN in the bottom 72 dp until the next ACTION_UP; the touch listener
     * reads it to decide whether the scroll view may handle the gesture.
     */
    private boolean bottomTouched;
    private ObservableScrollView scrollView;
    private LinearLayout rootLayout;
    private ChargingPageView pageView;

    private ScreenFinishReceiver receiver = new ScreenFinishReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickcharge_screensaver);

        initViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_quick_charging");
        registerReceiver(receiver, filter);

        // Paired with unregister in onDestroy; needed for the PressState handler to close the
        // page.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Re-applied on every resume with failures ignored, so the page returns to full screen
            // after being paused.
            hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }
        pageView.pageOnResume();
    }

    private void initViews() {
        int newQuickChargingLayout = R.layout.layout_quick_charging_page;
        // Turkish uses its own page layout; every other language gets the default one.
        if (AppConfig.get().getLanguage().equals("tr")) {
            newQuickChargingLayout = R.layout.layout_quick_charging_page_tr;
        }
        pageView = new ChargingPageView(this, newQuickChargingLayout, false);
        rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
        rootLayout.addView(pageView.getView(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        scrollView = findViewById(ObservableScrollView.class, R.id.layout_scroll);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView v, int l, final int t, int oldl, int oldt,
                                        MotionEvent event, int action) {
                // Scroll changes reported without a touch event are ignored and don't move the
                // unlock animation.
                if (event == null) {
                    return;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        pageView.doUnlockAnimation(t);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Dismisses only when a drag is released at least 100 dp up. The
                        // translation moves the scroll view the rest of its height, e.g. height
                        // 1800 px and offset t 400 px slide it up 1400 px in 300 ms; fillAfter
                        // keeps it there and finish runs when the animation ends. Shorter drags
                        // scroll back to the top and reset the unlock animation.
                        if (t >= DensityUtil.dp2Px(100) && ObservableScrollView.ACTION_RELEASE_AFTER_DRAG == action) {
                            int height = scrollView.getHeight();
                            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -(height - t));
                            translate.setDuration(300);
                            translate.setFillAfter(true);
                            translate.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    finish();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            scrollView.clearAnimation();
                            scrollView.startAnimation(translate);
                            pageView.enableWaveView(false);
                        } else {
                            TaskScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, 0);
                                    pageView.doUnlockAnimation(0);
                                }
                            });
                        }
                        break;
                }

            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch first closes an open menu.
                if (pageView.isMenuShowed()) {
                    pageView.hideMenu();
                }

                // only touches that start near the bottom edge reach the scroll view
                boolean isReturn = false;
                // Returning true consumes the event so the scroll view never sees it. A gesture
                // that did not start in the bottom band is consumed throughout, while one that did
                // is passed on, including its ACTION_UP, which also clears the flag. E.g. on a
                // 1920 px screen at density 3, 72 dp is 216 px, so the band starts at y 1704.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (!bottomTouched) {
                            if (event.getY() >= DensityUtil.getScreenHeight() - DensityUtil.dp2Px(72)) {
                                bottomTouched = true;
                                isReturn = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        isReturn = bottomTouched;
                        bottomTouched = false;
                        break;
                }

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    return !isReturn;
                } else {
                    return !bottomTouched;
                }
            }
        });
    }

    /**
     * Adds immersive full-screen flags only when IMMERSIVE_STICKY is not already set, and adds
     * HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE_STICKY only from the API level that defines each.
     * Once sticky is set, later calls change nothing; below Jelly Bean MR2 sticky is never added,
     * so the flags are applied on every call.
     */
    public void hideSystemUiBarFromView(View view) {
        try {
            int vis = view.getSystemUiVisibility();
            if ((vis | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != vis) {
                vis |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    vis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vis |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                view.setSystemUiVisibility(vis);
            }
        } catch (Exception e) {
        }
    }

    public void onEventMainThread(ChargingEvent event) {
    }

    /**
     * A short press closes the page; a long press leaves it open.
     */
    public void onEventMainThread(PressState state) {
        if (!state.longPress) {
            finish();
        }
    }

    /**
     * Undoes both registrations from onCreate before the base teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back never finishes this activity itself; it only forwards to the page view when one exists.
     */
    @Override
    public void onBackPressed() {
        if (pageView != null) {
            pageView.onBackPressed();
        }
    }

    /**
     * Finishes on any broadcast it receives; onCreate registers it only for the finish action.
     */
    class ScreenFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QuickChargingActivity.this.finish();
        }
    }

}
