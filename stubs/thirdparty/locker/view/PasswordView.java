// Stand-in for the app-locker library's digit pad (thirdparty.locker.view.PasswordView), which is not available here.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A digit pad built in code: rows 1-2-3, 4-5-6, 7-8-9 and OK-0-back (OK and back change places
 * with setSwitchButtons(true)). Takes up to {@link #MAX_LENGTH} digits. Tapping back removes the
 * last digit, holding it clears them all.
 */
public class PasswordView extends LinearLayout {
    public static final int MAX_LENGTH = 4;

    public interface PasswordCallback {
        /** The first digit of a new password was entered. */
        void onStart();

        /** A digit was entered; numbers is the whole password so far. */
        void onNumberButton(String numbers);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final Button[] digitButtons = new Button[10];
    private Button okButton;
    private Button backButton;
    private LinearLayout bottomRow;
    private String password = "";
    private boolean tactileFeedback;
    private PasswordCallback listener;

    public PasswordView(Context context) {
        super(context);
        build();
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    private void build() {
        setOrientation(VERTICAL);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = addRow();
            for (int column = 1; column <= 3; column++) {
                addDigit(line, row * 3 + column);
            }
        }
        bottomRow = addRow();
        okButton = addButton(bottomRow, "OK");
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButton();
                }
            }
        });
        okButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onOkButtonLong();
                }
                return true;
            }
        });
        addDigit(bottomRow, 0);
        backButton = addButton(bottomRow, "\u232B");
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() > 0) {
                    password = password.substring(0, password.length() - 1);
                }
                if (listener != null) {
                    listener.onBackButton();
                }
            }
        });
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                password = "";
                if (listener != null) {
                    listener.onBackButtonLong();
                }
                return true;
            }
        });
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private Button addButton(LinearLayout row, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return button;
    }

    private void addDigit(LinearLayout row, final int digit) {
        Button button = addButton(row, String.valueOf(digit));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() >= MAX_LENGTH) {
                    return;
                }
                password = password + digit;
                if (listener != null) {
                    if (password.length() == 1) {
                        listener.onStart();
                    }
                    listener.onNumberButton(password);
                }
            }
        });
        digitButtons[digit] = button;
    }

    private void feedback(View v) {
        if (tactileFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void clearPassword() {
        password = "";
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** @param colorRes a color resource id */
    public void setButtonTextColors(int colorRes) {
        int color = getResources().getColor(colorRes);
        for (Button button : digitButtons) {
            button.setTextColor(color);
        }
        okButton.setTextColor(color);
        backButton.setTextColor(color);
    }

    /** @param backgroundRes a drawable or color resource id, for the digit and OK buttons */
    public void setButtonBackgrounds(int backgroundRes) {
        for (Button button : digitButtons) {
            button.setBackgroundResource(backgroundRes);
        }
        okButton.setBackgroundResource(backgroundRes);
    }

    /** @param backgroundRes a drawable resource id; it replaces the back button's text */
    public void setBackSpaceButtonBackground(int backgroundRes) {
        backButton.setText("");
        backButton.setBackgroundResource(backgroundRes);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** With true, the back button is left of 0 and OK right of it. */
    public void setSwitchButtons(boolean switched) {
        bottomRow.removeView(okButton);
        bottomRow.removeView(backButton);
        bottomRow.addView(switched ? backButton : okButton, 0);
        bottomRow.addView(switched ? okButton : backButton);
    }

    public void setListener(PasswordCallback listener) {
        this.listener = listener;
    }
}
