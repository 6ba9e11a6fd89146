package com.dalrotor.scannertool.password;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.app.ApplicationEx;

import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPreferences;

/**
 * The locker password: whether one is stored, and the view that logs in, sets or changes it.
 * The password view itself is not built yet: asked to show, it closes again at once.
 */
public class PasswordStore {

    public enum PasswordMode {
        LOG_IN, SET_PASSWORD, CHANGE_PASSWORD
    }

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

    private final PasswordViewListener listener;
    private PasswordMode currentMode;

    /**
     * activity is the screen the password view is to be shown in.
     */
    public PasswordStore(Activity activity, PasswordViewListener listener) {
        this.listener = listener;
    }

    /**
     * True when a digit or pattern password is stored in the locker settings.
     */
    public static boolean isPasswordStored(Context context) {
        LockerConfig config = new LockerConfig(context);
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
     * Shows the password view in mode. Returns true: the call is handled, and the listener is told
     * when the view hides (here at once, as there is no view yet).
     */
    public boolean showPasswordView(PasswordMode mode) {
        currentMode = mode;
        hidePasswordView();
        return true;
    }

    public void hidePasswordView() {
        if (currentMode != null) {
            currentMode = null;
            listener.onPasswordViewHide();
        }
    }

    /**
     * The mode of the password view on screen; null when none is.
     */
    public PasswordMode currentMode() {
        return currentMode;
    }
}
