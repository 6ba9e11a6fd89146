package com.dalrotor.scannertool.util;

import android.content.Context;

import com.dalrotor.scannertool.locker.NotificationHelper;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.task.TaskScheduler;
import com.updater.api.model.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the server whether a newer version exists (POST /update). An answer such as
 * {"update": true, "url": "...", "google_play": false} is handed to
 * NotificationHelper.sendAppUpdateNotification.
 */
public class UpdateChecker {
    private static UpdateChecker instance;

    private final AtomicBoolean checking = new AtomicBoolean(false);

    public static UpdateChecker getsInstance() {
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
     * Returns at once; the request runs on the background worker. A call while a check is running
     * is dropped.
     */
    public void checkUpdate(Context context) {
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = ServerRequest.post("/update", ServerRequest.commonParams());
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        String url = json.optString("url", "");
                        if (json.optBoolean("update", false) && !StringUtils.isEmpty(url)) {
                            NotificationHelper.getInstance().sendAppUpdateNotification(
                                    new UpdateInfo(url, json.optBoolean("google_play", false)));
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                } finally {
                    checking.set(false);
                }
            }
        });
    }
}
