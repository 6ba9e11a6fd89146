/*
 * Starts JunkCleanActivity from the toolbar clean button with origin and return extras. It records
 * the tap time in preferences first, then starts the screen and closes the system bar.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.JunkCleanActivity;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

public class CleanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, JunkCleanActivity.class);
        // Required for starting an activity from a receiver's non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "垃圾清理-工具栏");
        PreferenceManager.setLong("toolbar_clean_action_time", System.currentTimeMillis());
        i.putExtra("back_to_main", true);
        context.startActivity(i);
        MemoryUtil.dismissSystemBar();
    }
}
