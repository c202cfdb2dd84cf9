/*
 * Sends log lines to android.util.Log at a clamped priority, formats stack traces under one tag,
 * and shows toasts.
 */
package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Writes to android.util.Log. Levels as the callers use them: 0 error, 1 warning, 2 info, 3 debug.
 */
public class AdPopcornLogger {

	public static void log(Context context, String tag, String msg, int level) {
		// The level is clamped to 0 to 3 and subtracted from Log.ERROR: 0 is ERROR, 1 WARN, 2
		// INFO, 3 DEBUG. For example, 7 clamps to DEBUG and -1 to ERROR. A null msg prints as
		// "null".
		Log.println(Log.ERROR - Math.max(0, Math.min(3, level)), tag, String.valueOf(msg));
	}

	public static void print(Context context, String tag, String msg, int level) {
		log(context, tag, msg, level);
	}

	public static void logStackTrace(Context context, String title, StackTraceElement[] trace, String msg, int level) {
		StringBuilder sb = new StringBuilder(title).append(" : ").append(msg);
		for (StackTraceElement e : trace) {
			sb.append("\n\tat ").append(e);
		}
		// Every stack trace goes under tag AP_OFFER, one "at" line per frame.
		log(context, "AP_OFFER", sb.toString(), level);
	}

	public static void alert(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
