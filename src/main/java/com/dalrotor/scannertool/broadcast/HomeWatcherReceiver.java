/*
 * Maps the reason extra of ACTION_CLOSE_SYSTEM_DIALOGS onto EventBus posts; getHomeWatcherFilter
 * gives the filter to register the receiver with.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrotor.scannertool.model.event.GoHomeEvent;
import com.dalrotor.scannertool.model.event.PressState;

import de.greenrobot.event.EventBus;

/**
 * Turns the system's close-dialogs broadcast into home-key events: a home press posts a short
 * PressState and a GoHomeEvent; a long press (the recent-apps reason) posts a long PressState.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, even if the receiver is registered with a broader filter.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        // Any other reason, or a missing extra, posts nothing; calling equals on the literal keeps
        // a null reason harmless.
        String reason = intent.getStringExtra("reason");
        if ("homekey".equals(reason)) {
            // Posted in this order: the short PressState, then the GoHomeEvent.
            EventBus.getDefault().post(new PressState());
            EventBus.getDefault().post(new GoHomeEvent());
        } else if ("recentapps".equals(reason)) {
            EventBus.getDefault().post(new PressState().setLongPress(true));
        }
    }
}
