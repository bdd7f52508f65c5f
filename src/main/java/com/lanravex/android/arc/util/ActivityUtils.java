/*
 * Static helpers that look up activity icons and labels through PackageManager and fall back to
 * the app-level values from AppInfoUtils when the activity cannot be resolved. The class also
 * builds activity pending intents and checks whether a package provides a home screen.
 */
package com.lanravex.android.arc.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.apache.log4j.Logger;

import java.util.List;

public class ActivityUtils {
  private static final Logger logger = Logger.getLogger(ActivityUtils.class);
  
  /**
   * On API level 19 an existing matching PendingIntent is cancelled and replaced; on every other
   * level its extras are updated in place.
   */
  public static PendingIntent createActivityPendingIntent(Context context, int reqCode, Intent intent) {
    return PendingIntent.getActivity(context, reqCode, intent, 
        (Build.VERSION.SDK_INT == 19 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
  }
  
  public static Drawable getAppIcon(Context context, String packageName) {
    return AppInfoUtils.getAppIcon(context, packageName);
  }
  
  public static Drawable getActivityIcon(Context context, String packageName, String activityName) {
    Drawable icon = null;
    PackageManager pm = context.getPackageManager();
    try {
      ActivityInfo ai = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
      icon = ai.loadIcon(pm);
    } catch (Exception e) {
      // Any failure, not just a missing component, drops back to the application icon, which is
      // itself null when the package is unknown.
      icon = getAppIcon(context, packageName);
    }
    
    // A null from either path is replaced by the system default activity icon, so callers get that
    // icon rather than null.
    return icon == null ? pm.getDefaultActivityIcon() : icon;
  }

  public static String getAppLabel(Context context, String packageName) {
    return AppInfoUtils.getAppLabel(context, packageName);
  }
  
  public static String getActivityLabel(Context context, String packageName, String activityName) {
    String label;
    
    PackageManager pm = context.getPackageManager();
    try {
      label = pm.getActivityInfo(new ComponentName(packageName, activityName), 0).loadLabel(pm).toString();
    } catch (PackageManager.NameNotFoundException e) {
      logger.debug("", e);
      label = getAppLabel(context, packageName);
    }
    return label;
    
  }
  
  /**
   * Queries every activity that handles the home intent and reports whether any of them belongs to
   * the given package. A device may have several such launchers, and a match on any one of them is
   * enough.
   */
  public static boolean isLauncherPackage(Context context, String packageName) {
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
    for(ResolveInfo info : resolveInfoList) {
      ActivityInfo ai = info.activityInfo;
      if(ai.packageName.equals(packageName)) 
        return true;
    }
    return false;
  }
}
