// Stand-in for the app-locker library's settings snapshot (thirdparty.locker.util.LockerConfig), which is not available here.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock settings as stored in the {@link LockerPreferences} file when the object is made; the
 * password screen writes them under the KEY_ names below (then posts LockSettingsChangedEvent).
 */
public class LockerConfig {
    /** int: {@link #LOCK_TYPE_NUMBER} or {@link #LOCK_TYPE_PATTERN}. */
    public static final String KEY_LOCK_TYPE = "lock_type";
    /** String: the 4-digit password. */
    public static final String KEY_NUMBER_PASSWORD = "number_password";
    /** String: the pattern, as PatternView.getPatternString() gives it. */
    public static final String KEY_PATTERN_PASSWORD = "pattern_password";

    public static final int LOCK_TYPE_NUMBER = 1;
    public static final int LOCK_TYPE_PATTERN = 2;

    public int lockType;
    public String numberPassword;
    public String patternPassword;
    /** Nothing stores these; the digit pad runs without vibration and with OK left of 0. */
    public boolean tactileFeedback;
    public boolean switchButtons;

    public LockerConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LockerPreferences.FILE_NAME, Context.MODE_PRIVATE);
        lockType = preferences.getInt(KEY_LOCK_TYPE, LOCK_TYPE_NUMBER);
        numberPassword = preferences.getString(KEY_NUMBER_PASSWORD, "");
        patternPassword = preferences.getString(KEY_PATTERN_PASSWORD, "");
    }
}
