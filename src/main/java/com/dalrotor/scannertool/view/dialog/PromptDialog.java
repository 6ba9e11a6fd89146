/*
 * Builds its content in code: a message and two buttons, each of which dismisses the dialog. The
 * update button then sends a broadcast limited to this app's package. The broadcast carries the
 * stored update URL and Google Play flag, read from PreferenceManager at click time.
 */
package com.dalrotor.scannertool.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.locker.PreferenceManager;

/**
 * The update prompt shown over other apps by the background service: "Update" opens the update
 * URL that UpdateChecker saved (through UpdateActionReceiver, like the update notice); the other
 * button closes it.
 */
public class PromptDialog extends Dialog {

    /**
     * context is final because the click listener below uses it after the constructor returns.
     */
    public PromptDialog(final Context context) {
        super(context);
        setTitle(R.string.app_name);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(context);
        messageView.setText(R.string.notify_update_found_title);
        layout.addView(messageView);

        Button updateButton = new Button(context);
        updateButton.setText(R.string.notification_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent("com.dalrotor.scannertool.action.update");
                // Setting the package makes the broadcast explicit, so only receivers in this app
                // get it.
                intent.setPackage(context.getPackageName());
                // Missing preferences fall back to an empty URL and false.
                intent.putExtra("updateUrl", PreferenceManager.getString("notification_update_url", ""));
                intent.putExtra("isGooglePlay", PreferenceManager.getBoolean("notification_update_google_play", false));
                context.sendBroadcast(intent);
            }
        });
        layout.addView(updateButton);

        Button closeButton = new Button(context);
        closeButton.setText(android.R.string.cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton);

        setContentView(layout);
    }
}
