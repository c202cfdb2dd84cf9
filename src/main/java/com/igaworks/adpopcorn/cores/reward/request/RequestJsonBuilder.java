/*
 * Builds the JSON body that reports one client reward as given: init stores the app key and usn,
 * and build adds them to the reward's own values. init must run first; otherwise app_key and usn
 * are left out, because JSONObject.put with a null value removes the key.
 */
package com.igaworks.adpopcorn.cores.reward.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body that reports a client reward as given.
 */
public class RequestJsonBuilder {

	private String appKey;
	private String usn;

	public void init(String appKey, String usn, Context context) {
		this.appKey = appKey;
		this.usn = usn;
	}

	public JSONObject build(String userKey, String appId, String productName, String productId, String adid) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("app_key", this.appKey);
		obj.put("usn", this.usn);
		obj.put("user_key", userKey);
		obj.put("app_id", appId);
		obj.put("product_name", productName);
		obj.put("product_id", productId);
		obj.put("adid", adid);
		return obj;
	}
}
