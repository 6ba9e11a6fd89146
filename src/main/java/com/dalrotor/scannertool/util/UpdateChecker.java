/*
 * Lazily created singleton. checkUpdate posts /update with ServerRequest.commonParams on
 * TaskScheduler's worker and reacts only to an answer with update true and a non-empty url. On the
 * prompt path, the answer is stored in PreferenceManager before ShowPromptDialogEvent is posted on
 * EventBus, because the event carries no data. The notice path passes an UpdateInfo instead and
 * stores nothing.
 */
package com.dalrotor.scannertool.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.locker.PreferenceManager;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.event.ShowPromptDialogEvent;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.updater.api.model.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;


import de.greenrobot.event.EventBus;

/**
 * Asks the server whether a newer version exists (POST /update). An answer such as
 * {"update": true, "url": "...", "google_play": false} becomes the update prompt (PromptDialog,
 * through ShowPromptDialogEvent) when the app may draw over other apps, else the update notice.
 */
public class UpdateChecker {
    private static UpdateChecker instance;


    public static UpdateChecker getInstance() {
        if (instance == null) {
            synchronized (UpdateChecker.class) {
                if (instance == null) {
                    instance = new UpdateChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; the request runs on the background worker.
     */
    public void checkUpdate(final Context context) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // This blocking call is acceptable because it runs off the UI thread; a failed
                    // request gives null and nothing happens.
                    String body = ServerRequest.post("/update", ServerRequest.commonParams());
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        String url = json.optString("url", "");
                        if (json.optBoolean("update", false) && !StringUtils.isEmpty(url)) {
                            // Before Android M the overlay permission is granted at install, so
                            // the check only runs on M and later.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                                PreferenceManager.setString("notification_update_url", url);
                                PreferenceManager.setBoolean("notification_update_google_play", json.optBoolean("google_play", false));
                                // Records when the prompt was last triggered; the notice path
                                // leaves this time unchanged.
                                PreferenceManager.setLong("last_check_dialog_time", System.currentTimeMillis());
                                EventBus.getDefault().post(new ShowPromptDialogEvent());
                            } else {
                                NotificationHelper.getInstance().sendAppUpdateNotification(
                                        new UpdateInfo(url, json.optBoolean("google_play", false)));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object is logged and ignored.
                    Logger.error(e);
                }
            }
        });
    }
}
