// Stand-in for the maker's analytics service (common library): logs each call under the tag "CommonFramework".
package com.igaworks.impl;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.ICommonAPCallbackListener;

public class CommonFrameworkImpl {

	private static final String TAG = "CommonFramework";
	private ICommonAPCallbackListener listener;

	public void setCommonAPCallbackListener(ICommonAPCallbackListener listener) {
		this.listener = listener;
	}

	/**
	 * These calls only log here, while the real framework records and sends them.
	 */
	public void startSession(Context context) {
		Log.i(TAG, "startSession " + context.getPackageName());
	}

	public void endSession() {
		Log.i(TAG, "endSession");
	}

	public void flush() {
		Log.i(TAG, "flush");
	}

	public void custom(String group, String activity, String param) {
		Log.i(TAG, "custom " + group + " " + activity + " " + param);
	}
}
