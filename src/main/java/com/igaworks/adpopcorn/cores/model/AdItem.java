/*
 * Holds one popup ad's campaign key, auth value, title, description, reward condition, reward and
 * two image URLs, each copied once from its JSON entry and then only read through getters.
 */
package com.igaworks.adpopcorn.cores.model;

import org.json.JSONObject;

/**
 * A popup ad, read from one entry of the server's popup list.
 */
public class AdItem {

	private String campaignKey;
	private String auth;
	private String title;
	private String description;
	private String rewardCondition;
	private String reward;
	private String portraitImageUrl;
	private String landscapeImageUrl;

	/**
	 * optString gives "" for a missing key, so no field is ever null. Keys must match the server's
	 * casing exactly: an entry with "title" instead of "Title" leaves the title empty.
	 */
	public AdItem(JSONObject item) {
		this.campaignKey = item.optString("CampaignKey");
		this.auth = item.optString("Auth");
		this.title = item.optString("Title");
		this.description = item.optString("Description");
		this.rewardCondition = item.optString("RewardCondition");
		this.reward = item.optString("Reward");
		this.portraitImageUrl = item.optString("PortraitImageURL");
		this.landscapeImageUrl = item.optString("LandscapeImageURL");
	}

	public String getCampaignKey() {
		return this.campaignKey;
	}

	public String getAuth() {
		return this.auth;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	public String getRewardCondition() {
		return this.rewardCondition;
	}

	public String getReward() {
		return this.reward;
	}

	public String getPortraitImageUrl() {
		return this.portraitImageUrl;
	}

	public String getLandscapeImageUrl() {
		return this.landscapeImageUrl;
	}
}
