/*
 * Passes every received broadcast to ServiceStarter.startAllServiceIfNeed, which decides what to
 * start; the intent's action is never checked.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.locker.ServiceStarter;

/**
 * do not put any business logic here!!
 * link to service do something
 *
 */
public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startAllServiceIfNeed(context);
    }
}
