/*
 * Holds the app key, user, market, network and advertising id in one mutable object and builds the
 * JSON request bodies from them. Each build method starts from the same base object, adds package
 * name, SDK version, OS version, device model and language, then adds its own keys. String fields
 * start empty, so a body built before setup carries empty values rather than missing ones.
 */
package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.os.Build;

import com.igaworks.adpopcorn.cores.common.APUpdateLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app, user and device values that the requests carry, and the request bodies built from them.
 */
public class AdPopcornParameter {

	private String appKey = "";
	private String hashKey = "";
	private String usn = "";
	private String market = "";
	private String network = "";
	private boolean marketAppInstalled;
	private String adid = "";
	/**
	 * Set by initialize; nothing here clears it.
	 */
	private boolean initialized;
	private boolean requesting;

	public AdPopcornParameter(Context context) {
	}

	public String getAppKey() {
		return this.appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getHashKey() {
		return this.hashKey;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public String getUsn() {
		return this.usn;
	}

	public void setUsn(String usn) {
		this.usn = usn;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setMarketAppInstalled(boolean marketAppInstalled) {
		this.marketAppInstalled = marketAppInstalled;
	}

	/**
	 * Sets a value by its manifest meta-data name; other names are ignored.
	 */
	public void setValue(String key, String value) {
		// Matching is exact and case-sensitive, and a null key throws NullPointerException.
		if (key.equals("igaworks_app_key")) {
			this.appKey = value;
		} else if (key.equals("igaworks_hash_key")) {
			this.hashKey = value;
		} else if (key.equals("igaworks_market_info")) {
			this.market = value;
		}
	}

	/**
	 * Stores adid as given, even if empty; hasAdid reports whether it is usable.
	 */
	public void initialize(Context context, String adid) {
		this.adid = adid;
		this.initialized = true;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public String getAdvertisingId() {
		return this.adid;
	}

	public boolean hasAdid() {
		// Null and empty both count as no id.
		return this.adid != null && this.adid.length() > 0;
	}

	public String getAdid() {
		return this.adid;
	}

	public void setRequesting(boolean requesting) {
		this.requesting = requesting;
	}

	/**
	 * The body of the list and summary requests; key is added with value when it is not empty.
	 */
	public String buildRequestParams(Context context, String key, String value) throws JSONException {
		JSONObject obj = build(context);
		// For example, key "page" with value "2" adds "page":"2". A null or empty key leaves the
		// base body, and a null value adds nothing, since JSONObject.put removes a name given
		// null.
		if (key != null && key.length() > 0) {
			obj.put(key, value);
		}
		return obj.toString();
	}

	public String buildActionParams(Context context, String name, JSONArray actions) throws JSONException {
		// The actions array is added under the caller's name.
		return build(context).put(name, actions).toString();
	}

	public String buildOfferwallParams(Context context, int mode, String parameter) throws JSONException {
		// mode goes in as a number and parameter as a string.
		return build(context).put("mode", mode).put("parameter", parameter).toString();
	}

	private JSONObject build(Context context) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("app_key", this.appKey);
		obj.put("usn", this.usn);
		obj.put("adid", this.adid);
		obj.put("market", this.market);
		// Sent as a JSON boolean, not a string.
		obj.put("market_app_installed", this.marketAppInstalled);
		obj.put("network", this.network);
		obj.put("package_name", context.getPackageName());
		obj.put("sdk_version", APUpdateLog.SDK_VERSION);
		obj.put("os_version", Build.VERSION.RELEASE);
		obj.put("model", Build.MODEL);
		// Only the language code of the default locale at build time, with no country part.
		obj.put("language", Locale.getDefault().getLanguage());
		return obj;
	}
}
