package com.igaworks.adpopcorn.cores.parser;

import com.igaworks.adpopcorn.cores.model.VideoAdItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListParser {

	/**
	 * The ads of the video answer's "VideoList"; an answer without it gives an empty list.
	 */
	public static List<VideoAdItem> parse(String json) throws JSONException {
		List<VideoAdItem> list = new ArrayList<VideoAdItem>();
		// Throws JSONException when the text is not an object, or when an entry is not an object.
		JSONArray items = new JSONObject(json).optJSONArray("VideoList");
		for (int i = 0; items != null && i < items.length(); i++) {
			list.add(new VideoAdItem(items.getJSONObject(i)));
		}
		return list;
	}
}
