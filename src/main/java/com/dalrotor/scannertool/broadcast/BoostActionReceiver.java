/*
 * Opens the ShortcutActivity screen from the boost toolbar button. It adds the origin and return
 * extras, stores the tap time under "toolbar_boost_action_time", starts the screen and dismisses
 * the system bar.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.ShortcutActivity;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

public class BoostActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, ShortcutActivity.class);
        // A receiver context is not an activity, so a new task is required.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "加速页面-工具栏");
        i.putExtra("back_to_main", true);
        PreferenceManager.setLong("toolbar_boost_action_time", System.currentTimeMillis());
        context.startActivity(i);
        MemoryUtil.dismissSystemBar();
    }
}
