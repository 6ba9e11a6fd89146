/*
 * Drives a lock-password panel inside an activity. showPasswordView builds either a four-digit pad
 * or a pattern grid in the input container, and each completed entry goes to onEntered. In LOG_IN,
 * onEntered checks the entry against the password LockerConfig holds for its lock type. In SET and
 * CHANGE it asks twice and, on a match, save writes the password and lock type and posts two bus
 * events. A successful entry calls close, which hides the panel and then tells the listener. The
 * views are looked up once in the constructor, so the activity's layout must be set before a
 * PasswordStore is built.
 */
package com.dalrotor.scannertool.password;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.event.LockSettingsChangedEvent;
import com.dalrotor.scannertool.model.events.RefreshMonitorEvent;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPreferences;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * The locker password: whether one is stored, and the panel (R.id.layout_password_panel of the
 * activity) that logs in, sets or changes it.
 */
public class PasswordStore {

    /**
     * LOG_IN checks a single entry, while SET_PASSWORD and CHANGE_PASSWORD both ask twice and
     * differ only in the tip shown.
     */
    public enum PasswordMode {
        LOG_IN, SET_PASSWORD, CHANGE_PASSWORD
    }

    /**
     * A DIGITS4 entry is complete at PasswordView.MAX_LENGTH digits, and a PATTERN entry is
     * complete when the grid reports a finished pattern.
     */
    public enum PasswordInputType {
        DIGITS4, PATTERN
    }

    public interface PasswordViewListener {
        void onPasswordViewHide();
    }

    /** Whether the user has started typing in the password view. */
    public static boolean inputStarted;
    /** Input the password view uses; shared by every password view. */
    public static PasswordInputType inputType = PasswordInputType.DIGITS4;

    private final Activity activity;
    private final PasswordViewListener listener;
    private final View panel;
    private final TextView tipsView;
    private final PasswordDotText dotsView;
    private final ViewGroup inputContainer;
    /**
     * Null while the panel is hidden; showPasswordView sets it and hidePasswordView clears it.
     */
    private PasswordMode currentMode;
    /** SET/CHANGE: the first of the two entries, null until it is given. */
    private String firstEntry;

    /**
     * activity is the screen the password view is to be shown in.
     */
    public PasswordStore(Activity activity, PasswordViewListener listener) {
        this.activity = activity;
        this.listener = listener;
        panel = activity.findViewById(R.id.layout_password_panel);
        tipsView = (TextView) activity.findViewById(R.id.tv_password_tips);
        dotsView = (PasswordDotText) activity.findViewById(R.id.tv_password);
        inputContainer = (ViewGroup) activity.findViewById(R.id.layout_password_input);
    }

    /**
     * True when a digit or pattern password is stored in the locker settings.
     */
    public static boolean isPasswordStored(Context context) {
        LockerConfig config = new LockerConfig(context);
        // Either kind of password counts, whatever the stored lock type is.
        return !TextUtils.isEmpty(config.numberPassword) || !TextUtils.isEmpty(config.patternPassword);
    }

    /**
     * Clears the time of the last unlock on the lock cover, so the next locked app asks again.
     */
    public static void resetUnLockTime() {
        LockerPreferences prefs = new LockerPreferences(ApplicationEx.getInstance());
        prefs.put(R.string.pref_key_powerclean_unlocktime, 0L);
        prefs.apply();
    }

    /**
     * Shows the panel in mode, with the input of inputType (LOG_IN: of the stored lock type). Only
     * SET and CHANGE offer the input switch. Returns true: the panel takes over until it closes.
     */
    public boolean showPasswordView(PasswordMode mode) {
        currentMode = mode;
        // A half-finished two-step entry from an earlier showing is dropped, so every showing
        // starts again at the first entry.
        firstEntry = null;
        inputStarted = false;
        if (PasswordMode.LOG_IN == mode) {
            // LOG_IN takes its input type from the stored lock type. SET and CHANGE keep the
            // static inputType, which is whatever was last used or chosen.
            boolean pattern = LockerConfig.LOCK_TYPE_PATTERN == new LockerConfig(activity).lockType;
            inputType = pattern ? PasswordInputType.PATTERN : PasswordInputType.DIGITS4;
        }
        // The input switch is hidden for LOG_IN, because the input type there must match what is
        // stored.
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(PasswordMode.LOG_IN == mode ? View.GONE : View.VISIBLE);
        // The container is emptied first so it holds only the one input view inflated below.
        inputContainer.removeAllViews();
        if (PasswordInputType.DIGITS4 == inputType) {
            LayoutInflater.from(activity).inflate(R.layout.view_lock_number, inputContainer, true);
            final PasswordView pad = (PasswordView) inputContainer.findViewById(R.id.passwordView);
            pad.setButtonTextColors(R.color.color_E0FFFFFF);
            pad.setButtonBackgrounds(R.color.color_transparent);
            pad.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
            pad.setListener(new PasswordView.PasswordCallback() {
                @Override
                public void onStart() {
                    inputStarted = true;
                }

                @Override
                public void onNumberButton(String numbers) {
                    dotsView.setText(numbers);
                    // The entry ends by length, not by OK. The pad and dots are cleared before
                    // onEntered, so they are empty for the confirm step or a retry, even if
                    // onEntered closes the panel.
                    if (numbers.length() == PasswordView.MAX_LENGTH) {
                        pad.clearPassword();
                        dotsView.setText("");
                        onEntered(numbers);
                    }
                }

                @Override
                public void onOkButton() {
                }

                @Override
                public void onOkButtonLong() {
                }

                @Override
                public void onBackButton() {
                    // After a backspace, the dots are rebuilt from the pad's own buffer.
                    dotsView.setText(pad.getPassword());
                }

                @Override
                public void onBackButtonLong() {
                    dotsView.setText("");
                }
            });
        } else {
            LayoutInflater.from(activity).inflate(R.layout.view_lock_pattern_applock, inputContainer, true);
            final PatternView patternView = (PatternView) inputContainer.findViewById(R.id.passwordPatternView);
            patternView.setOnPatternListener(new PatternView.PatternListener() {
                @Override
                public void onPatternStart() {
                    inputStarted = true;
                }

                @Override
                public void onPatternCleared() {
                }

                @Override
                public void onPatternCellAdded() {
                }

                @Override
                public void onPatternDetected() {
                    // The string is read before clearPattern, which resets the grid.
                    String pattern = patternView.getPatternString();
                    patternView.clearPattern();
                    onEntered(pattern);
                }
            });
        }
        dotsView.setText("");
        // The dots show digit progress only; a pattern is drawn on its own grid.
        dotsView.setVisibility(PasswordInputType.DIGITS4 == inputType ? View.VISIBLE : View.GONE);
        tipsView.setText(PasswordMode.LOG_IN == mode ? R.string.password_enter
                : PasswordMode.SET_PASSWORD == mode ? R.string.password_set : R.string.password_new);
        panel.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Closes the panel without telling the listener (the user left it).
     */
    public void hidePasswordView() {
        currentMode = null;
        inputContainer.removeAllViews();
        panel.setVisibility(View.GONE);
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
    }

    /**
     * The mode of the password view on screen; null when none is.
     */
    public PasswordMode currentMode() {
        return currentMode;
    }

    /**
     * Example for SET: entering 1234 stores firstEntry and asks for confirmation. Entering 1235
     * next clears firstEntry and shows the mismatch, so the following entry counts as a new first
     * entry. Entering 1234 twice saves and closes. LOG_IN never touches firstEntry.
     */
    private void onEntered(String entry) {
        inputStarted = false;
        if (PasswordMode.LOG_IN == currentMode) {
            LockerConfig config = new LockerConfig(activity);
            // The stored password is picked by the saved lock type. A null stored value never
            // equals the entry, so that login fails.
            String stored = LockerConfig.LOCK_TYPE_PATTERN == config.lockType ? config.patternPassword : config.numberPassword;
            if (entry.equals(stored)) {
                close();
            } else {
                // The panel stays open and the next entry is checked again, with no limit on
                // attempts.
                tipsView.setText(R.string.locker_invalid_password);
            }
        } else if (firstEntry == null) {
            firstEntry = entry;
            tipsView.setText(R.string.password_confirm);
        } else if (firstEntry.equals(entry)) {
            save(entry);
            close();
        } else {
            firstEntry = null;
            tipsView.setText(R.string.password_mismatch);
        }
    }

    /**
     * Stores the password and its lock type where LockerConfig reads them, then tells the lock cover
     * and the foreground monitor.
     */
    private void save(String password) {
        // The lock type comes from the input that was used, and only that kind's key is written;
        // the other kind's password stays as it was.
        boolean pattern = PasswordInputType.PATTERN == inputType;
        // commit writes synchronously, so the events below are posted only after the new values
        // are stored.
        activity.getSharedPreferences(LockerPreferences.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putInt(LockerConfig.KEY_LOCK_TYPE, pattern ? LockerConfig.LOCK_TYPE_PATTERN : LockerConfig.LOCK_TYPE_NUMBER)
                .putString(pattern ? LockerConfig.KEY_PATTERN_PASSWORD : LockerConfig.KEY_NUMBER_PASSWORD, password)
                .commit();
        EventBus.getDefault().post(new LockSettingsChangedEvent());
        EventBus.getDefault().post(new RefreshMonitorEvent());
    }

    /**
     * The panel is hidden first, so the listener sees currentMode() as null when it runs.
     */
    private void close() {
        hidePasswordView();
        listener.onPasswordViewHide();
    }
}
