/*
 * Parses the answer to completing a reward; the getters return false, 0 and "" until parse has
 * run. parse throws JSONException for text that is not a JSON object. Any missing key keeps its
 * default: Result false, ResultCode 0, RewardName "".
 */
package com.igaworks.adpopcorn.cores.parser;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer to completing a client reward. The reward server's state is its ResultCode.
 */
public class RewardResult {

	private String json;
	private boolean result;
	private int rewardServerRespState;
	private String rewardName = "";

	public RewardResult(Context context, String json) {
		this.json = json;
	}

	public void parse() throws JSONException {
		JSONObject obj = new JSONObject(this.json);
		this.result = obj.optBoolean("Result");
		this.rewardServerRespState = obj.optInt("ResultCode");
		this.rewardName = obj.optString("RewardName");
	}

	public boolean getResult() {
		return this.result;
	}

	public int getRewardServerRespState() {
		return this.rewardServerRespState;
	}

	public String getRewardName() {
		return this.rewardName;
	}
}
