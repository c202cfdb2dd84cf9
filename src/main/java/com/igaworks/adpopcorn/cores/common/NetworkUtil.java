package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * The active connection's kind in lower case ("wifi", "mobile", ...), or "none" when there is
	 * no connection or it cannot be read.
	 */
	public static String getNetworkType(Context context) {
		// Any failure, such as a null context or a missing service, is swallowed and falls through
		// to "none" instead of throwing.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return info.getTypeName().toLowerCase();
			}
		} catch (Exception e) {
		}
		return "none";
	}
}
