/*
 * Checks whether the app holds usage-stats access and, when it does not, opens the system
 * usage-access settings. isStatAccessPermissionAllow asks AppOpsManager about this app's uid and
 * package. With checkTopActivity it also requires ForegroundAppMonitor to return a non-empty top
 * activity, and requestStatAccessPermission always asks for that stricter check.
 */
package com.dalrotor.scannertool.locker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.widget.Toast;

import com.dalrotor.scannertool.R;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.util.StringUtils;
import com.dalrotor.scannertool.util.ToastUtil;

public class UsageAccessPermission
{
  @TargetApi(19)
  public static boolean isStatAccessPermissionAllow(Context context, boolean checkTopActivity)
  {
    boolean allowed = false;
    try
    {
      try
      {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        // checkOpNoThrow returns a mode rather than throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as not allowed.
        allowed = ((AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
        if ((allowed) && (checkTopActivity))
        {
          // the permission only counts if the top activity can actually be read
          String topActivity = ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);
          if (StringUtils.isEmpty(topActivity)) {
            allowed = false;
          }
        }
      }
      catch (Exception exception)
      {
        Logger.error(exception);
      }
    }
    catch (Throwable throwable)
    {
      // any other failure keeps the result found so far
    }
    return allowed;
  }

  @TargetApi(21)
  public static boolean requestStatAccessPermission(Activity activity) {
    // True when access is already granted or the settings screen was started; false only when
    // starting it threw.
    boolean result = true;
    if (!isStatAccessPermissionAllow(activity, true)) {
      try {
        // 4096 is the request code the calling activity receives in onActivityResult.
        activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 4096);
      } catch (Exception exception) {
        ToastUtil.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
        result = false;
      }
    }
    return result;
  }
}
