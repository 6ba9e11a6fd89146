/*
 * Builds its layout in code and posts show() from the constructor, so setmMode, setData and
 * setListener called right after construction take effect before it appears. The OK button runs
 * saveEmail, which checks the trimmed input and stores it. It then closes the dialog and only then
 * passes the stored package name to the listener. An invalid address keeps the dialog open with an
 * error on the field.
 */
package com.dalrotor.scannertool.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotor.scannertool.R;

import thirdparty.locker.util.LockerPreferences;

/**
 * Asks for the e-mail address a forgotten locker password is sent to, and stores it in the locker
 * preferences under R.string.pref_key_lock_emailaddr. After a valid address is saved, the listener
 * is told, with the package that was waiting for it (setData). Callers only set it up: it shows
 * itself once the code that made it has finished (posted to the main thread).
 */
public class EmailSetDialog extends Dialog {

    public enum Mode {
        /** Opened from the lock cover, to get the password back. */
        COVER_VIEW
    }

    public interface EmailSetListener {
        void onEmailSetSuc(String wantLockPkg);
    }

    private final TextView messageView;
    private final EditText emailInput;
    /**
     * Passed back unchanged to the listener; null if setData was never called.
     */
    private String data;
    private EmailSetListener listener;

    public EmailSetDialog(Context context) {
        super(context);
        setTitle(R.string.email_set_title);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        messageView = new TextView(context);
        messageView.setText(R.string.email_set_message);
        layout.addView(messageView);

        emailInput = new EditText(context);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(R.string.email_set_hint);
        layout.addView(emailInput);

        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEmail();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
        // Posting defers show() until the current main-thread task ends, after the caller has
        // finished configuring the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void setmMode(Mode mode) {
        // Only COVER_VIEW swaps the message; null leaves the default text without throwing.
        if (Mode.COVER_VIEW == mode) {
            messageView.setText(R.string.email_set_message_cover);
        }
    }

    /**
     * The package that waits for the address before it can be locked.
     */
    public void setData(String data) {
        this.data = data;
    }

    public void setListener(EmailSetListener listener) {
        this.listener = listener;
    }

    private void saveEmail() {
        String email = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getContext().getString(R.string.email_set_invalid));
            return;
        }
        LockerPreferences prefs = new LockerPreferences(getContext());
        prefs.put(R.string.pref_key_lock_emailaddr, email);
        prefs.apply();
        // The listener is called only after a valid address is saved and the dialog is dismissed;
        // with no listener, the address is still saved.
        dismiss();
        if (listener != null) {
            listener.onEmailSetSuc(data);
        }
    }
}
