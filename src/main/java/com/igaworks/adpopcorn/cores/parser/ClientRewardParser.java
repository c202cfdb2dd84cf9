/*
 * Parses the pending client reward answer in one pass: parseItems fills the header fields and
 * returns the reward items. The getters therefore hold answer values only after parseItems has
 * run, and before that they return false, 0 or "".
 */
package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;

import com.igaworks.adpopcorn.cores.model.APClientRewardItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the pending client reward answer: its header values and its "Items".
 */
public class ClientRewardParser {

	private String json;
	private boolean result;
	private String message = "";
	private String userKey = "";
	private String appId = "";
	private String productName = "";
	private int totalCount;

	public ClientRewardParser(Context context, String json) {
		this.json = json;
	}

	/**
	 * Throws JSONException when the text is not a JSON object or an item lacks "RewardKey". An
	 * absent "Items" array gives an empty list.
	 */
	public List<APClientRewardItem> parseItems() throws JSONException {
		JSONObject obj = new JSONObject(this.json);
		// The header fields are set before any item is read, so when an item fails they are
		// already updated even though no list is returned.
		this.result = obj.optBoolean("Result");
		this.message = obj.optString("ResultMsg");
		this.userKey = obj.optString("UserKey");
		this.appId = obj.optString("AppId");
		this.productName = obj.optString("ProductName");
		this.totalCount = obj.optInt("TotalCount");

		List<APClientRewardItem> list = new ArrayList<APClientRewardItem>();
		JSONArray items = obj.optJSONArray("Items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// An item without its own ProductName takes the header's one: header "Gem" with item
			// {"RewardKey":"k1","Quantity":3} gives 3 of "Gem". A missing Quantity gives 0.
			list.add(new APClientRewardItem(item.getString("RewardKey"),
					item.optString("ProductName", this.productName), item.optInt("Quantity")));
		}
		return list;
	}

	public boolean getResult() {
		return this.result;
	}

	public String getMessage() {
		return this.message;
	}

	public String getUserKey() {
		return this.userKey;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getProductName() {
		return this.productName;
	}

	public int getTotalCount() {
		return this.totalCount;
	}
}
