/*
 * Decides whether to show a badge dot on the launcher icon and which main-screen page to open,
 * using "last ..." timestamps from PreferenceManager compared with today through DateUtils.
 * setLastHotDotInfo stores the shown feature type only after ShortcutBadger accepts the count.
 * resetHotDotInfo clears that type only when it matches, and getHotDotFeaturePageInfo maps the
 * stored type to a page index. All state lives in preferences and every method is static.
 */
package com.dalrotor.scannertool.locker;

import android.content.Context;
import android.content.Intent;

import com.dalrotor.scannertool.activity.MainActivity;
import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.SecurityProblemDao;
import com.dalrotor.scannertool.util.DateUtils;
import com.dalrotor.scannertool.util.IntentUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HotDotHelper {
  /**
   * The missing junk clean wins: jump_target is 0 with no junk clean today, 2 with a clean but no
   * security scan today, and 1 when both happened today.
   */
  public static Intent getBackDestIntent(Context context) {
    Intent intent = IntentUtil.createActivityStartIntent(context, MainActivity.class);
    if (!DateUtils.isToday(PreferenceManager.getLong("last_junk_clean", 0L))) {
      intent.putExtra("jump_target", 0);
    } else if (!DateUtils.isToday(PreferenceManager.getLong("last_security_scan", 0L))) {
      intent.putExtra("jump_target", 2);
    } else {
      intent.putExtra("jump_target", 1);
    }
    return intent;
  }

  /**
   * Returns 1 when neither a full nor a half junk clean happened today. Returns 16 when one did,
   * no security problem is unhandled and no scan ran today. Otherwise returns 0; e.g. a clean
   * today with one unhandled problem gives 0.
   */
  public static int getHotDotFeature() {
    int feature = 0;
    if ((DateUtils.isToday(PreferenceManager.getLong("last_junk_clean", 0L))) || (DateUtils.isToday(PreferenceManager.getLong("last_half_junk_clean", 0L)))) {
      if ((SecurityProblemDao.getUnHandleProblem().size() == 0) && (!DateUtils.isToday(PreferenceManager.getLong("last_security_scan", 0L)))) {
        feature = 16;
      }
    }
    else {
      feature = 1;
    }
    return feature;
  }

  /**
   * Maps stored type to page: 1 to 0, 2 to 1, 16 to 2; any other value, including the default 0,
   * falls back to "default_show_page", whose default is 1.
   */
  public static int getHotDotFeaturePageInfo() {
    int i = PreferenceManager.getInt("last_hot_dot_feature",0);
    if (1 == i) {
      i = 0;

    } else if (2 == i) {
      i = 1;

    } else if (16 == i) {
      i = 2;

    } else {
      i = PreferenceManager.getInt("default_show_page",1);
    }
    return i;
  }

  public static void resetHotDotInfo(int type) {
    // Clearing only on a matching type keeps one feature from removing a dot set for another.
    if (PreferenceManager.getInt("last_hot_dot_feature",0) != type) {
      return;
    }
    PreferenceManager.setInt("last_hot_dot_feature",0);
    ShortcutBadger.applyCount(ApplicationEx.getInstance(),0);
    Logger.d("hotDot", "resetHotDotInfo: " + type);
  }

  public static void setLastHotDotInfo(int type) {
    // Time and type are stored only if the badge count of 1 was applied; where that fails nothing
    // is stored, so shouldShowHotDot can answer true again later the same day.
    if (ShortcutBadger.applyCount(ApplicationEx.getInstance(),1)) {
      PreferenceManager.setLong("last_show_hot_dot_time",System.currentTimeMillis());
      PreferenceManager.setInt("last_hot_dot_feature",type);
      Logger.d("hotDot", "setLastHotDotInfo: " + type);
      return;

    }
    Logger.d("hotDot", "setLastHotDotInfo failed: " + type);
  }

  /**
   * Returns true at most on days without a dot yet, inside the afternoon window, and when at least
   * one of five features was not used today.
   */
  public static boolean shouldShowHotDot() {
    boolean show = false;
    if (!DateUtils.isToday(PreferenceManager.getLong("last_show_hot_dot_time", 0L))) {
      // only between 13:00 and 22:00
      long startTime = DateUtils.getTodayZeroTime() + 46800000L;
      long endTime = DateUtils.getTodayZeroTime() + 79200000L;
      if ((System.currentTimeMillis() >= startTime) && (System.currentTimeMillis() <= endTime)) {
        boolean isJunkCleanToday = DateUtils.isToday(PreferenceManager.getLong("last_junk_clean", 0L));
        boolean isBoostToday = DateUtils.isToday(PreferenceManager.getLong("last_boost_time", 0L));
        boolean isPowerToday = DateUtils.isToday(PreferenceManager.getLong("last_battery_save", 0L));
        boolean isCoolerToday = DateUtils.isToday(PreferenceManager.getLong("last_cooler_time", 0L));
        boolean isSecurityToday = DateUtils.isToday(PreferenceManager.getLong("last_security_scan", 0L));
        if (!isJunkCleanToday || !isBoostToday || !isPowerToday || !isCoolerToday || !isSecurityToday) {
          show = true;
        }
      }
    }
    return show;
  }
}
