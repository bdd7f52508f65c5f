/*
 * Captures the default display's metrics once at construction, together with the context, an
 * Instrumentation and the window manager, in package-private fields. The metrics are never
 * refreshed afterward, so a later rotation or display change isn't reflected.
 */
package com.lanravex.android.arc.util;

import android.app.Instrumentation;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.apache.log4j.Logger;

public class ScreenHelper {
	private static final Logger log = Logger.getLogger(ScreenHelper.class);

	Context context;
	Instrumentation instrumentation;
	WindowManager windowManager;
	DisplayMetrics metrics;
	
	public ScreenHelper(Context context, Instrumentation instrumentation) {
		this.context = context;
		this.instrumentation = instrumentation;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
	}
}
