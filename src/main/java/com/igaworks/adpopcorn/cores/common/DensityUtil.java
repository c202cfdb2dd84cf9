package com.igaworks.adpopcorn.cores.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Dialog sizes are given in units of a 720 x 1280 design: the short side of the screen is 720
 * units wide and the long side 1280 units tall, whichever way the screen is turned. Until init()
 * is called, the system's display metrics are used.
 */
public class DensityUtil {

	private static DisplayMetrics metrics;

	public static void init(Activity activity) {
		// Later scale and width calls use this activity's metrics instead of the system's.
		metrics = activity.getResources().getDisplayMetrics();
	}

	private static DisplayMetrics metrics() {
		return metrics != null ? metrics : Resources.getSystem().getDisplayMetrics();
	}

	public static double getScaledDensity() {
		return metrics().scaledDensity;
	}

	public static int getDisplayWidth() {
		return metrics().widthPixels;
	}

	public static int dp(Context context, int dp) {
		// Uses the given context's density, not init's metrics. The +0.5 rounds, for example 12 dp
		// at 1.5 → 18.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static double getWidthScale() {
		// For example, 1080 x 1920 either way gives 1080 / 720 = 1.5.
		return Math.min(metrics().widthPixels, metrics().heightPixels) / 720.0;
	}

	public static double getHeightScale() {
		// For example, 1920 / 1280 = 1.5.
		return Math.max(metrics().widthPixels, metrics().heightPixels) / 1280.0;
	}
}
