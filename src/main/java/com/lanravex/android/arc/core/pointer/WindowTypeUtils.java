/*
 * Returns the given type unchanged on versions before Android 8.0, and for any other type. Only
 * the four legacy phone, alert and overlay types are swapped for TYPE_APPLICATION_OVERLAY.
 */
package com.lanravex.android.arc.core.pointer;

import android.os.Build;
import android.view.WindowManager;

/** Maps the old system window types to the overlay type that Android 8.0 and later require. */
public class WindowTypeUtils {

	public static int getWindowType(int type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& (type == WindowManager.LayoutParams.TYPE_PHONE
				|| type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
				|| type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
				|| type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE)) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		return type;
	}
}
