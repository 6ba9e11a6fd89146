/*
 * Reads the package name from the broadcast's package: URI and wraps it in the EventBus holder
 * that matches the action.
 */
package com.dalrotor.scannertool.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrotor.scannertool.model.event.LabelHolder;
import com.dalrotor.scannertool.model.event.TitleHolder;

import de.greenrobot.event.EventBus;

/**
 * An installed package is posted as a TitleHolder (package list refreshed, new-app check notice),
 * a removed one as a LabelHolder (package list refreshed, its stored problems dropped). An update
 * arrives as a removal followed by an install, so both are posted.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // With no data URI there is no package name to post, so the broadcast is dropped.
        if (data == null) {
            return;
        }
        // For a package:com.example.app URI the scheme-specific part is com.example.app.
        String packageName = data.getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            TitleHolder holder = new TitleHolder();
            holder.title = packageName;
            EventBus.getDefault().post(holder);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            LabelHolder holder = new LabelHolder();
            holder.label = packageName;
            EventBus.getDefault().post(holder);
        }
    }
}
