/*
 * Converts dp to px by display density, rounding to nearest for positive values: 15 dp at density
 * 1.5 is 22.5, giving 23.
 */
package com.solralix.util.pickerview.lib;

import android.content.Context;

/**
 * Dp to px conversion of the picker (and TaskDetailFragment).
 */
public class DensityUtil {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
