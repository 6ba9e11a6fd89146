/*
 * Shows string-resource toasts from any thread, using the application context so the toast does
 * not depend on an activity.
 */
package com.dalrotor.scannertool.util;

import android.os.Looper;
import android.widget.Toast;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.task.TaskScheduler;

public class ToastUtil {

    /**
     * Shows the string as a toast (duration Toast.LENGTH_SHORT or LENGTH_LONG); from another
     * thread it is posted to the UI thread.
     */
    public static void showToast(final int resId, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ApplicationEx.getInstance(), resId, duration).show();
            }
        };
        // A toast must be created on a thread with a Looper. On the main thread it is shown at
        // once; otherwise TaskScheduler.runOnUiThread runs it later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            TaskScheduler.runOnUiThread(show);
        }
    }
}
