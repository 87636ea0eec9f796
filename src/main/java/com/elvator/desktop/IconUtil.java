/*
 * Converts screen pixels to density-independent units.
 */
package com.elvator.desktop;

import android.content.Context;

public class IconUtil {

	/**
	 * Converts pixels to dp with the screen density, rounded to the nearest whole dp.
	 */
	public static int pxToDp(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round: 45 px at density 2.0 gives 22.5 + 0.5, which
		// becomes 23.
		return (int) (px / density + 0.5f);
	}
}
