/*
 * The countdown is a Runnable on a main-looper Handler: it shows the remaining seconds, decrements
 * them and reposts itself every second until zero, then dismisses. onStart starts it and onStop
 * removes it, so it runs only while the dialog is showing. setCountdownTime must be called before
 * the posted show() runs.
 */
package com.dalrotor.scannertool.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;

/**
 * The lockout after too many wrong passwords: a message and a countdown of the seconds to wait.
 * It cannot be cancelled and closes itself when the countdown ends. Callers only set it up: it
 * shows itself once the code that made it has finished (posted to the main thread).
 */
public class IllegalAccessDialog extends Dialog {

    private final TextView contentView;
    private final TextView countdownView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With setCountdownTime(3), the text shows 3, 2 and 1 one second apart, and the dialog
            // closes a second after 1. Zero or a negative value closes it at the first tick.
            if (secondsLeft <= 0) {
                dismiss();
                return;
            }
            countdownView.setText(getContext().getString(R.string.illegal_access_try_again, secondsLeft));
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    public IllegalAccessDialog(Context context) {
        super(context);
        setCancelable(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        contentView = new TextView(context);
        layout.addView(contentView);

        countdownView = new TextView(context);
        layout.addView(countdownView);

        setContentView(layout);
        handler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Seconds to wait; the countdown starts when the dialog is shown.
     */
    public void setCountdownTime(int seconds) {
        secondsLeft = seconds;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps a single tick chain if onStart runs again; a restart resumes from
        // the remaining seconds.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        super.onStop();
    }
}
