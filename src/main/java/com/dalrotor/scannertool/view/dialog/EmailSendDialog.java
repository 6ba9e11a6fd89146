/*
 * Builds its content in code, an address line over a status line that starts with the sending
 * text. The caller fills the address with setDialogEmail and later reports the outcome with
 * showStust.
 */
package com.dalrotor.scannertool.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;

/**
 * Shown while the locker password is sent to the stored e-mail address, then tells whether it was
 * sent.
 */
public class EmailSendDialog extends Dialog {

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;

    private final TextView emailView;
    private final TextView statusView;

    public EmailSendDialog(Context context) {
        super(context);
        setTitle(R.string.email_send_title);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        emailView = new TextView(context);
        layout.addView(emailView);

        statusView = new TextView(context);
        statusView.setText(R.string.email_send_sending);
        layout.addView(statusView);

        setContentView(layout);
    }

    /**
     * The text naming the address the password goes to.
     */
    public void setDialogEmail(String text) {
        emailView.setText(text);
    }

    public void showStust(int status) {
        // Any status other than STATUS_SUCCESS, unknown values included, shows the failure text.
        statusView.setText(STATUS_SUCCESS == status ? R.string.email_send_success : R.string.email_send_failed);
    }
}
