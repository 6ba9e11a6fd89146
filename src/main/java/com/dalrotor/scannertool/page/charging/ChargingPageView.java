/*
 * Builds its view in the constructor and caches the percent and state text views. It registers
 * with EventBus while the view is attached to a window and unregisters on detach, so BatteryState
 * events reach it only while it is on screen. pageOnResume reads the sticky ACTION_BATTERY_CHANGED
 * intent, and both paths go through percent and show. doUnlockAnimation fades the root as the
 * swipe grows; the menu and wave hooks do nothing.
 */
package com.dalrotor.scannertool.page.charging;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.BatteryMonitor;
import com.dalrotor.scannertool.model.event.BatteryState;
import com.dalrotor.scannertool.page.base.BasePage;
import com.dalrotor.scannertool.util.DensityUtil;

import de.greenrobot.event.EventBus;

/**
 * The page of the quick-charging screen, inflated from the layout it is given. It shows the battery
 * percent and charging state, follows BatteryState events while it is on screen, and fades while
 * the screen is swiped up to unlock.
 */
public class ChargingPageView extends BasePage {

    /**
     * Looked up once from the root view; the layout must contain both ids, or show throws.
     */
    private final TextView percentView;
    private final TextView stateView;

    public ChargingPageView(Activity activity, int layoutId, boolean updateUI) {
        super(activity, layoutId, updateUI);
        // When updateUI is true, getView also runs BasePage's doInit, which this class does not
        // override.
        View rootView = getView();
        // At least a screen high, so the room below it in the scroll view is what a swipe scrolls.
        rootView.setMinimumHeight(DensityUtil.getScreenHeight());
        percentView = (TextView) rootView.findViewById(R.id.tv_charging_percent);
        stateView = (TextView) rootView.findViewById(R.id.tv_charging_state);
        // Tying registration to attachment keeps register and unregister paired; a later attach
        // after a detach registers again.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getDefault().register(ChargingPageView.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(ChargingPageView.this);
            }
        });
        // updateUI fills the page at once; otherwise it is filled on the first pageOnResume.
        if (updateUI) {
            pageOnResume();
        }
    }

    /**
     * Shows the last battery broadcast (sticky), or BatteryMonitor's percent when there is none.
     */
    @Override
    public void pageOnResume() {
        // A null receiver returns the current sticky intent without registering anything; the
        // application context is used instead of the activity.
        Intent battery = activityRef.get().getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            show(BatteryMonitor.availBatteryPercent(), true);
            return;
        }
        // -1 when the extra is missing, which counts as not charging.
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Level defaults to 0 and scale to -1, so a missing scale shows the raw level.
        show(percent(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)),
                status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    public void onEventMainThread(BatteryState state) {
        show(percent(state.percent, state.scale), state.charging);
    }

    private static int percent(int level, int scale) {
        // Integer division rounds down: level 57 of scale 200 gives 28. A scale of 0 or less
        // returns the level unchanged, as if it were already a percent.
        return scale > 0 ? level * 100 / scale : level;
    }

    private void show(int percent, boolean charging) {
        percentView.setText(String.valueOf(percent));
        // Unplugged wins at any level. While charging, 100 or more shows full and anything less
        // shows charging, so a FULL status at 99 shows charging.
        stateView.setText(!charging ? R.string.quick_charging_unplugged
                : percent >= 100 ? R.string.quick_charging_full : R.string.quick_charging_charging);
    }

    /**
     * offset is how far the screen has been swiped up, in pixels; 0 resets the page.
     */
    public void doUnlockAnimation(int offset) {
        View rootView = getView();
        int height = rootView.getHeight();
        // Fades in a straight line with the swipe and stops at 0: with height 1920, offset 960
        // gives alpha 0.5 and offset 2500 gives 0. Before layout the height is 0 and the page
        // stays opaque.
        float alpha = height > 0 ? 1f - Math.min(1f, (float) offset / height) : 1f;
        rootView.setAlpha(alpha);
    }

    /**
     * Turned off when the unlock slide starts. The page has no wave animation, so there is
     * nothing to turn on or off.
     */
    public void enableWaveView(boolean enable) {
    }

    /**
     * The page has no menu, so none is ever showing.
     */
    public boolean isMenuShowed() {
        return false;
    }

    public void hideMenu() {
    }

    /**
     * Back on the charging screen does not leave it (it ends by swiping up); with no menu to
     * close, nothing happens.
     */
    public void onBackPressed() {
        if (isMenuShowed()) {
            hideMenu();
        }
    }
}
