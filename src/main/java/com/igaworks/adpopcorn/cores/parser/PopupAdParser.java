package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;

import com.igaworks.adpopcorn.cores.model.AdItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAdParser {

	/**
	 * The ads of the popup answer's "PopupList"; an answer without it gives an empty list.
	 */
	public static List<AdItem> parse(Context context, String json) throws JSONException {
		List<AdItem> list = new ArrayList<AdItem>();
		// Throws JSONException when the text is not an object, or when a list entry is not an
		// object.
		JSONArray items = new JSONObject(json).optJSONArray("PopupList");
		for (int i = 0; items != null && i < items.length(); i++) {
			list.add(new AdItem(items.getJSONObject(i)));
		}
		return list;
	}
}
