package com.dalrotor.scannertool.page.charging;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.BatteryMonitor;

/**
 * The page of the quick-charging screen, inflated from the layout it is given. It shows the battery
 * percent (in the layout's R.id.tvPercent, when it has one) and fades while the screen is swiped
 * up to unlock.
 */
public class ChargingPageView {

    private final View rootView;

    public ChargingPageView(Activity activity, int layoutId, boolean updateUI) {
        this.rootView = activity.getLayoutInflater().inflate(layoutId, null);
        // updateUI fills the page at once; otherwise it is filled on the first pageOnResume.
        if (updateUI) {
            showBatteryPercent();
        }
    }

    public View getView() {
        return rootView;
    }

    public void pageOnResume() {
        showBatteryPercent();
    }

    private void showBatteryPercent() {
        View percentView = rootView.findViewById(R.id.tvPercent);
        if (percentView instanceof TextView) {
            ((TextView) percentView).setText(BatteryMonitor.availBatteryPercent() + "%");
        }
    }

    /**
     * offset is how far the screen has been swiped up, in pixels; 0 resets the page.
     */
    public void doUnlockAnimation(int offset) {
        int height = rootView.getHeight();
        float alpha = height > 0 ? 1f - Math.min(1f, (float) offset / height) : 1f;
        rootView.setAlpha(alpha);
    }

    /**
     * Turned off when the unlock slide starts. The page has no wave animation yet, so there is
     * nothing to turn on or off.
     */
    public void enableWaveView(boolean enable) {
    }

    /**
     * The page has no menu yet, so none is ever showing.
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
