/*
 * Starts the CPU usage list from the cooling toolbar button. It passes the origin, the return flag
 * and the incoming temperature, records the tap time, then dismisses the system bar.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.CpuUsageListActivity;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

public class CpuCoolActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Intent i = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "降温页面-工具栏");
        PreferenceManager.setLong("toolbar_cpu_action_time", System.currentTimeMillis());
        i.putExtra("back_to_main", true);
        // Forwards the temperature from the incoming broadcast; the value is 0 when the sender
        // left it out.
        i.putExtra("org_temperature", intent.getIntExtra("org_temperature", 0));
		context.startActivity(i);
        MemoryUtil.dismissSystemBar();
    }
}
