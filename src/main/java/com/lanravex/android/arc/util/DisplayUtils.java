/*
 * Queries and controls screen geometry: rotation, orientation locking, the orientation the app
 * should treat as current, full-screen pixel metrics, the physical diagonal and the density bucket
 * name. getScreenOrientation reads a fixed orientation from the application's config before
 * deriving one from rotation, so the application context must be a RemoteControlApplication. The
 * metrics and diagonal code branch on API 17, the level at which Display gained getRealMetrics.
 */
package com.lanravex.android.arc.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanravex.android.arc.RemoteControlApplication;

import org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class DisplayUtils {
    static final private Logger logger = Logger.getLogger(DisplayUtils.class);

    /**
     * 해당 device 회전 각도
     *
     * @see Surface#ROTATION_0
     * @see Surface#ROTATION_90
     * @see Surface#ROTATION_180
     * @see Surface#ROTATION_270
     */
    public static int getRotation(Context context) {
        // Returns one of the Surface.ROTATION_* constants for the default display, measured from
        // the device's natural orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * 현재 화면 방향에 따라서 방향을 고정시킨다.
     */
    public static void lockCurrentOrientation(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();

        // Only plain landscape or portrait is locked; any other configuration value leaves the
        // requested orientation unchanged.
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * 요청된 방향으로 화면 방향을 설정한다.
     */
    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * ActivityInfo class 를 이용하지 않고 DisplayInfo 를 통해서 screen orientation 정보를 뽑아낸다
     * 설정에 고정 방향이 지정되어 있으면 그 값을 그대로 돌려준다.
     * @return
     *      ORIENTATION_LANDSCAPE = 2
     *      ORIENTATION_PORTRAIT = 1
     */
    public static int getScreenOrientation(Context context) {
        int retValue = Configuration.ORIENTATION_PORTRAIT;
        // The cast requires the application to be a RemoteControlApplication. A configured value
        // other than ORIENTATION_UNDEFINED is returned as is, without looking at the display.
        int fixOrientation = ((RemoteControlApplication)context.getApplicationContext()).getConfig().getFixedOrientation();

        if(fixOrientation == Configuration.ORIENTATION_UNDEFINED) {
            Configuration config = context.getResources().getConfiguration();
            int rotation = RotationHelper.getOrientationIndex(context);

            // Two combinations mean the unrotated screen is wider than tall: a landscape
            // configuration at index 0 or 180, and a portrait configuration at 90 or 270. Both
            // return landscape. Every other combination keeps portrait, including an index outside
            // the four rotations.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    retValue = Configuration.ORIENTATION_LANDSCAPE;
                }
            } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    retValue = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        } else {
            retValue = fixOrientation;
        }

        return retValue;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics includes system bars and so gives the full physical resolution; older
        // versions take the branch below.
        if(Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            int widthPixel = 0;
            int heightPixel = 0;

            // Filled first so that density and dpi fields are set even though the pixel size is
            // replaced below.
            windowManager.getDefaultDisplay().getMetrics(metrics);

            try {
                // API 17 미만에서는 숨겨진 getRawWidth/getRawHeight 를 reflection 으로 호출한다
                Display display = windowManager.getDefaultDisplay();
                Method method = Display.class.getMethod("getRawWidth");
                Method method2 = Display.class.getMethod("getRawHeight");

                // The reflected calls return boxed Integers. A missing method or a failed
                // invocation lands in the catch, which refills metrics from getMetrics.
                widthPixel = (Integer) method.invoke(display);
                heightPixel = (Integer) method2.invoke(display);

                metrics.widthPixels = widthPixel;
                metrics.heightPixels = heightPixel;

            } catch (Exception e) {
                e.printStackTrace();

                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
        }

        return metrics;
    }

    /**
     * Inch 단위로 대각선 길이를 구한다.
     */
    public static double getScreenDiagonalInches(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        // Same version branch as getDisplayMetrics but without the reflection step, so below API
        // 17 the size comes from getMetrics alone.
        if(Build.VERSION.SDK_INT >= 17) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        logger.debug("metrics" + metrics.toString());
        // Pixels are divided by dots per inch on each axis, then combined by Pythagoras. For
        // example, 1080x1920 at 400 dpi gives 2.7 and 4.8 inches and a diagonal of about 5.51.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;

        logger.debug("widthInches:" + widthInches + " heightPixels:" + heightInches);

        return Math.sqrt(widthInches*widthInches + heightInches*heightInches);
    }

    /**
     * device 마다 지원하는 density name 을 구한다.
     */
    public static String getDensityName(Context context) {

        String sDensityName = null;
        // Maps exact densityDpi values to resource qualifier names. Intermediate densities such as
        // 280, 360 or 560 share a standard bucket's name, and DENSITY_TV reports hdpi. Any value
        // not listed yields the fallback string, never null.
        switch (context.getResources().getDisplayMetrics().densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                sDensityName = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                sDensityName = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                sDensityName = "hdpi"; // 독특한 케이스
                break;
            case DisplayMetrics.DENSITY_HIGH:
                sDensityName = "hdpi";
                break;
            case DisplayMetrics.DENSITY_280:
                sDensityName = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                sDensityName = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_360:
                sDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_400:
                sDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_420:
                sDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                sDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
                sDensityName = "xxxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                sDensityName = "xxxhdpi";
                break;
            default:
                sDensityName = "Unknwon dpi";
                break;
        }

        return sDensityName;
    }
}
