/*
 * Static helpers that read or change device state through Android system services. They cover
 * network type codes and names, the auto-rotate setting, a local IP address, display metrics,
 * memory totals, the foreground app and the status bar panel. Several paths branch on the SDK
 * level and use reflection or /proc/meminfo where a public API is missing on older releases. The
 * integer codes from getNetworkType are the same ones getNetworkTypeName turns into text, so the
 * two must change together.
 */
package com.lanravex.android.arc.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lanravex.android.arc.R;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SystemInfo {
  private static final Logger logger = Logger.getLogger(SystemInfo.class);
  
  /**
   * Both values are in bytes. totalMemory stays 0 when it cannot be read on releases before Jelly
   * Bean.
   */
  public final static class MemorySnapshot {
    public long totalMemory, availableMemory;
  }
  
  public static int getNetworkType(Context context) {
    return getNetworkType((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
  }
  
  /**
   * Codes: -1 means no active network, 0 active but not connected, 2 mobile other than LTE, 4 LTE,
   * 3 Wi-Fi, and 1 any other transport.
   */
  public static int getNetworkType(ConnectivityManager connManager) {
    NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
    if(activeNetworkInfo == null) {
      return -1;
    } else {
      if(!activeNetworkInfo.isConnected()) 
        return 0;
      else {
        int networkType = activeNetworkInfo.getType();
        switch (networkType) {
          case ConnectivityManager.TYPE_MOBILE:
            int subType = activeNetworkInfo.getSubtype();
            if(subType == TelephonyManager.NETWORK_TYPE_LTE) 
              return 4;
            else
              return 2;
          case ConnectivityManager.TYPE_WIFI:
            return 3;
          default:
            return 1;
        }
      }
    }

  }
  
  /**
   * Gives the label for each getNetworkType code; any other value gives null.
   */
  public static String getNetworkTypeName(int nt) {
    String network = null;
    
    switch (nt) {
      case -1:
        network = "No Active";
        break;
      case 0:
        network = "Not Connected";
        break;
      case 1:
        network = "Unknown";
        break;
      case 2:
        network = "Mobile Network";
        break;
      case 3:
        network = "WIFI";
        break;
      case 4:
        network = "LTE";
        break;
      default:
        network = null;
        break;
    }
    return network;
  }
  
  /**
   * Reads the system auto-rotate flag and treats a missing setting as 0, meaning off.
   */
  public static int getAccelerometerRotation(Context context) {
    return android.provider.Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation", 0);
  }
  
  public static void setAccelerometerRotation(Context context, int value) { 
    android.provider.Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", value);
  }
  
  /**
   * Returns the first non-loopback address in interface enumeration order, which may be IPv6 and
   * may come from any interface. Returns null if there is no such address or the interface list
   * cannot be read.
   */
  public static String getLocalIpAddress() {
    Enumeration<NetworkInterface> interfaces = null;
    try {
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      logger.debug("", e);
    }
    
    if(interfaces != null) {
      while(interfaces.hasMoreElements()) {
        NetworkInterface itf = interfaces.nextElement();
        Enumeration<InetAddress> addresses = itf.getInetAddresses();
        while(addresses.hasMoreElements()) {
          InetAddress addr = addresses.nextElement();
          if(!addr.isLoopbackAddress()) {
            return addr.getHostAddress().toString();
          }
        }
      }
    }
    
    return null;
  }

  /**
   * Writes the setting and shows a toast only when the current value differs, so repeated calls
   * with the same flag do nothing.
   */
  public static void setAutoRotateEnabled(Context context, boolean enabled) {
    if(enabled) {
      if(SystemInfo.getAccelerometerRotation(context) != 1) {
        SystemInfo.setAccelerometerRotation(context, 1);
        UiMessages.showToast(context, R.string.auto_rotate_enable, null);
      }
    } else {
      if(SystemInfo.getAccelerometerRotation(context) == 1) {
        SystemInfo.setAccelerometerRotation(context, 0);
        UiMessages.showToast(context, R.string.auto_rotate_disable, null);
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  public static void setViewBackground(View v, Drawable d) {
    // setBackground exists only from Jelly Bean on, so older releases use the deprecated
    // setBackgroundDrawable.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
      v.setBackgroundDrawable(d);
    else
      v.setBackground(d);
  }
  
  public static DisplayMetrics getDisplayMetrics(Context context) {
    return getDisplayMetrics((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
  }
  
  public static DisplayMetrics getRealDisplayMetrics(Context context) {
    return getRealDisplayMetrics((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
  }
  
  public static DisplayMetrics getDisplayMetrics(WindowManager wm) {
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = wm.getDefaultDisplay();
    display.getMetrics(metrics);
    return metrics;
  }
  
  @SuppressLint("NewApi")
  public static DisplayMetrics getRealDisplayMetrics(WindowManager wm) {
    DisplayMetrics metrics = new DisplayMetrics();
    
    // getRealMetrics is public from API 17. Before that, the non-public getRawWidth and
    // getRawHeight are reached by reflection, and they overwrite only the width and height.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      wm.getDefaultDisplay().getRealMetrics(metrics);
    } else {
      wm.getDefaultDisplay().getMetrics(metrics);
      int realWidth, realHeight;
      try {
        Display display = wm.getDefaultDisplay();
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        Method mGetRawH = Display.class.getMethod("getRawHeight");
        realWidth = (Integer) mGetRawW.invoke(display);
        realHeight = (Integer) mGetRawH.invoke(display);
        metrics.widthPixels = realWidth;
        metrics.heightPixels = realHeight;
      } catch (Exception e) {
        e.printStackTrace();
        // If reflection fails, the metrics are refilled with the plain display size.
        wm.getDefaultDisplay().getMetrics(metrics);
      }
    }

    return metrics;
  }
  
  public static MemorySnapshot getMemorySnapshot(Context context) {
    return getMemorySnapshot((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
  }
  
  @SuppressLint("NewApi")
  public static MemorySnapshot getMemorySnapshot(ActivityManager am) {
    MemorySnapshot s = new SystemInfo.MemorySnapshot();
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(memoryInfo);
    //get total memory
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      s.totalMemory = memoryInfo.totalMem;
    } else {
      // Before Jelly Bean there is no totalMem field, so the first line of /proc/meminfo is
      // parsed. For example, "MemTotal: 2048000 kB" is upper-cased and split at " KB", and its
      // last space-separated token, 2048000, times 1024 gives 2097152000 bytes.
      long totalMemory = 0;
      RandomAccessFile reader = null;
      try {
        reader = new RandomAccessFile("/proc/meminfo", "r");
        String load = reader.readLine();
        if(load !=  null) {
          String toUpperCaseString = load.toUpperCase();
          String[] lines = toUpperCaseString.split(" KB");
          
          if(lines != null && lines.length > 0) {
            String l = lines[0];
            lines = l.split(" ");
            if(lines != null && lines.length > 0) {
              l = lines[lines.length - 1];
              try {
                // A non-numeric last token leaves totalMemory at 0.
                totalMemory = Long.parseLong(l) * 1024;
              } catch (Exception e) {
                logger.debug("", e);
              }
            }
            s.totalMemory = totalMemory;
          }
        }
      } catch (IOException e) {
        logger.debug("", e);
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
          }
        }
      }
    }
    
    // Available memory comes from MemoryInfo on every release.
    s.availableMemory = memoryInfo.availMem;
    return s;
  }
  
  public static boolean isEmulator(Context context) {
    // Read from a boolean resource, so the answer comes from the build's resource values rather
    // than a runtime probe.
    return context.getResources().getBoolean(R.bool.emulator);
  }
  
  public static ActivityManager.RunningTaskInfo getForegroundTaskInfo(Context context) {
    ActivityManager.RunningTaskInfo topTask = null;
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // From API 21 the foreground app is inferred from usage statistics, which give only a package
    // name. The returned task is built here, with an empty class name in topActivity and every
    // other field left at its default.
    if(Build.VERSION.SDK_INT >= 21) {
      UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
      long time = System.currentTimeMillis();

      // Queries the daily usage buckets that overlap the last 10 seconds. A null or empty result
      // leaves the returned task null.
      List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 10000, time);

      if (stats != null) {
        SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
        for (UsageStats usageStats : stats) {
          // Keyed by last-used time so lastKey picks the most recently used package; entries with
          // equal times overwrite each other.
          runningTask.put(usageStats.getLastTimeUsed(), usageStats);
        }
        if (!runningTask.isEmpty()) {
          String topPackageName = runningTask.get(runningTask.lastKey()).getPackageName();
          if(topPackageName != null) {
            topTask = new ActivityManager.RunningTaskInfo();
            topTask.topActivity = new ComponentName(topPackageName, "");
          }
        }
      }
    } else {
      // Older releases read the top running task directly.
      topTask = am.getRunningTasks(1).get(0);
    }

    return topTask;
  }

  // 1 expands the status bar panel, 2 collapses it; other values do nothing
  @TargetApi(17)
  public static void expandOrCollapseStatusBar(Context context, int expandOrCollapse) {
    try {
      Object statusBarManager = context.getSystemService("statusbar");
      Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
      // StatusBarManager is reached by reflection, and the panel method names it looks up depend
      // on the SDK level. Any failure is printed and otherwise ignored.
      int sdk = android.os.Build.VERSION.SDK_INT;

      Method method = null;
      if (sdk >= 17) {
        switch (expandOrCollapse) {
          case 1:
            method = statusBarManagerClass.getMethod("expandNotificationsPanel");
            break;
          case 2:
            method = statusBarManagerClass.getMethod("collapsePanels");
            break;
          default:
            return;
        }
        method.invoke(statusBarManager, new Object[0]);
      } else {
        switch (expandOrCollapse) {
          case 1:
            method = statusBarManagerClass.getMethod("expand");
            break;
          case 2:
            method = statusBarManagerClass.getMethod("collapse");
            break;
          default:
            return;
        }
        method.invoke(statusBarManager, new Object[0]);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
