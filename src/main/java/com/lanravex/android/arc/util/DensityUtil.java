/*
 * Scales by display density and rounds to the nearest pixel: 10 dp at density 3.0 is 30 px, and 1
 * dp at 1.5 is 2 px.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.util.TypedValue;

/** Converts density-independent pixels to pixels for the screen. */
public class DensityUtil {

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
