/*
 * Opens the live network-speed screen from a toolbar tap with return and origin extras, then
 * dismisses the system bar. Unlike the other toolbar receivers, it records no tap time.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.NetworkStatusActivity;
import com.dalrotor.scannertool.util.IntentUtil;
import com.dalrotor.scannertool.util.MemoryUtil;

public class NetworkActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, NetworkStatusActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("back_to_main", true);
        i.putExtra("parent_type", "实时网速页面-工具栏");
        context.startActivity(i);
        MemoryUtil.dismissSystemBar();
    }
}
