/*
 * Opens the battery-save screen from a toolbar tap. It builds the start intent with return and
 * origin extras, records the tap time in preferences, starts the activity and then dismisses the
 * system bar.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.BatterySaveActivity;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

public class BatteryActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
        // Needed because the receiver's context is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("back_to_main", true);
        i.putExtra("parent_type", "省电页面-工具栏");
        PreferenceManager.setLong("toolbar_battery_action_time", System.currentTimeMillis());
        context.startActivity(i);
        MemoryUtil.dismissSystemBar();
    }
}
