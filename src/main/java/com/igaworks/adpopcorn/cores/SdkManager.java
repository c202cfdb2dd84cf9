/*
 * Keeps one shared instance that reads and writes ints, strings and booleans in private
 * SharedPreferences files chosen per call. It also opens a campaign page through the core. Each
 * put uses commit, so it blocks until the value is stored.
 */
package com.igaworks.adpopcorn.cores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The SDK's stored values, kept in SharedPreferences named by the caller, and the campaign page.
 */
public class SdkManager {

	private static SdkManager instance;

	/**
	 * synchronized so two threads cannot each create an instance.
	 */
	public static synchronized SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}

	/**
	 * Looked up by name on every call, with MODE_PRIVATE.
	 */
	private SharedPreferences prefs(Context context, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public int getInt(Context context, String prefsName, String key, int defValue) {
		return prefs(context, prefsName).getInt(key, defValue);
	}

	public void putInt(Context context, String prefsName, String key, int value) {
		// commit writes synchronously, and its success result is dropped here.
		prefs(context, prefsName).edit().putInt(key, value).commit();
	}

	public String getString(Context context, String prefsName, String key, String defValue) {
		return prefs(context, prefsName).getString(key, defValue);
	}

	public void putString(Context context, String prefsName, String key, String value) {
		prefs(context, prefsName).edit().putString(key, value).commit();
	}

	public boolean getBoolean(Context context, String prefsName, String key, boolean defValue) {
		return prefs(context, prefsName).getBoolean(key, defValue);
	}

	public void putBoolean(Context context, String prefsName, String key, boolean value) {
		prefs(context, prefsName).edit().putBoolean(key, value).commit();
	}

	/**
	 * Same lookup as getBoolean.
	 */
	public boolean isFlagEnabled(Context context, String prefsName, String key, boolean defValue) {
		return getBoolean(context, prefsName, key, defValue);
	}

	/**
	 * Shows the campaign's offerwall page over the activity that context is.
	 */
	public void openLink(Context context, String campaignKey) {
		// context has to be an Activity or the cast throws ClassCastException. The campaign key is
		// URI-encoded into the query.
		AdPopcornCore.getInstance(context).showAdPopcornPage((Activity) context,
				"https://api.offerwall.example/ap/v3/sdk/page?ckey=" + Uri.encode(campaignKey));
	}
}
