/*
 * Resolves an app's display label and icon. It prefers the first activity that the package's
 * launch intent resolves to and falls back to the ApplicationInfo values when there is none. The
 * ApplicationInfo overloads run that query themselves, the list overloads let callers reuse one
 * query, and the package-name overloads swallow lookup errors and return null.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtils {

  public static String getAppLabel(Context context, ApplicationInfo appInfo) {
    return getAppLabel(context, appInfo, queryLauncherActivities(context, appInfo.packageName));
  }
  
  /**
   * An empty list selects the ApplicationInfo label. Otherwise only the first resolved activity
   * counts, so a package with several launcher entries shows the first one's label.
   */
  public static String getAppLabel(Context context, ApplicationInfo appInfo, List<ResolveInfo> resolveInfoList){
    return resolveInfoList.isEmpty() ?
        appInfo.loadLabel(context.getPackageManager()).toString() :
          resolveInfoList.get(0).loadLabel(context.getPackageManager()).toString();
  }
  
  /**
   * A package with no launch intent yields an empty list rather than null, and the label and icon
   * overloads rely on this when they call isEmpty.
   */
  public static List<ResolveInfo> queryLauncherActivities(Context context, String clientPackageName) {
    List<ResolveInfo> resolveInfoList = null;
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(clientPackageName);
    resolveInfoList = intent == null ? 
        new ArrayList<ResolveInfo>() : context.getPackageManager().queryIntentActivities(intent, 0);
    return resolveInfoList;
  }
  
  public static Drawable getAppIcon(Context context, ApplicationInfo appInfo) {
    return getAppIcon(context, appInfo, queryLauncherActivities(context, appInfo.packageName));
  }
  
  public static Drawable getAppIcon(Context context, ApplicationInfo appInfo, List<ResolveInfo> resolveInfoList) {
    return resolveInfoList.isEmpty() ?
        appInfo.loadIcon(context.getPackageManager()) :
          resolveInfoList.get(0).loadIcon(context.getPackageManager());
  }

  /**
   * Any exception, an unknown package name included, leaves the label null.
   */
  public static String getAppLabel(Context context, String packageName) {
    String label = null;
    try {
      label = getAppLabel(context, context.getPackageManager().getApplicationInfo(packageName, 0));
    } catch (Exception e) {
    }
    return label;
  }
  /**
   * Like getAppLabel, any failure here returns null instead of throwing.
   */
  public static Drawable getAppIcon(Context context, String packageName) {
    Drawable icon = null;
    try {
      icon = getAppIcon(context, context.getPackageManager().getApplicationInfo(packageName, 0));
    } catch (Exception e) {
    }
    return icon;
  }
}
