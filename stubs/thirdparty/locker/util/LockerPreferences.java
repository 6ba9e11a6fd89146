// Stand-in for the app-locker library's preferences (thirdparty.locker.util.LockerPreferences), which is not available here.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The locker's settings, in SharedPreferences file {@link #FILE_NAME}. Keys are given as string
 * resource ids; the key is the resource's text. Writes are collected until {@link #apply()}.
 */
public class LockerPreferences {
    public static final String FILE_NAME = "locker_preferences";

    private final Context context;
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public LockerPreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or "" when none is stored.
     */
    public String getString(int keyRes) {
        return preferences.getString(context.getString(keyRes), "");
    }

    public void put(int keyRes, long value) {
        edit().putLong(context.getString(keyRes), value);
    }

    /**
     * For the e-mail dialog, which stores the address under R.string.pref_key_lock_emailaddr.
     */
    public void put(int keyRes, String value) {
        edit().putString(context.getString(keyRes), value);
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
