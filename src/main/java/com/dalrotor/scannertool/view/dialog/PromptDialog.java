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
import com.dalrotor.scannertool.activity.MainActivity;

/**
 * A prompt shown over other apps by the background service: it invites the user to check the
 * phone, with a button that opens the main screen and one that closes the prompt.
 */
public class PromptDialog extends Dialog {

    public PromptDialog(final Context context) {
        super(context);
        setTitle(R.string.app_name);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(context);
        messageView.setText("Check your phone's security now?");
        layout.addView(messageView);

        Button openButton = new Button(context);
        openButton.setText("Open");
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(context, MainActivity.class);
                // Started from a service, which has no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        layout.addView(openButton);

        Button closeButton = new Button(context);
        closeButton.setText("Close");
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
