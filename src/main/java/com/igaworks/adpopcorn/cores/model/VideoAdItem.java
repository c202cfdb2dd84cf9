/*
 * Holds one video ad as read from its JSON entry: the card's texts and image URLs, the video URL,
 * the reward name, the skip delay and several flags and codes. Most fields are fixed once built.
 * Auth, redirect URL, impression URL and more-click report URL have setters, so a later answer can
 * overwrite them on the same object, and the getters return whatever was set last.
 */
package com.igaworks.adpopcorn.cores.model;

import org.json.JSONObject;

/**
 * A video ad, read from one entry of the server's video list. Redirect, auth and report urls may
 * be replaced by the answer to joining the campaign.
 */
public class VideoAdItem {

	private String campaignKey;
	private String auth;
	private double averageRating;
	private String landscapeImageUrl;
	private String clickAction;
	private String description;
	private String iconImageUrl;
	private String campaignName;
	private String downloadCount;
	private String redirectUrl;
	private String videoUrl;
	private int adType;
	private boolean autoRedirect;
	private String rewardName;
	private int skipAllowSeconds;
	private String videoImpressionUrl;
	private String moreClickReportUrl;
	private int partiTypeCode;
	private String campaignCondition;

	/**
	 * Missing string keys become "", missing numbers 0 and a missing AutoRedirect false, so a
	 * sparse entry still builds. A value that cannot be read as a number falls back the same way:
	 * "SkipAllowSeconds":"five" gives 0, while "5" gives 5.
	 */
	public VideoAdItem(JSONObject item) {
		this.campaignKey = item.optString("CampaignKey");
		this.auth = item.optString("Auth");
		// The explicit 0 replaces optDouble's one-argument default of NaN, so a missing rating
		// reads as 0 rather than NaN.
		this.averageRating = item.optDouble("AverageRating", 0);
		this.landscapeImageUrl = item.optString("LandscapeImageURL");
		this.clickAction = item.optString("ClickAction");
		this.description = item.optString("Description");
		this.iconImageUrl = item.optString("IconImageURL");
		this.campaignName = item.optString("CampaignName");
		this.downloadCount = item.optString("DownloadCount");
		this.redirectUrl = item.optString("RedirectURL");
		this.videoUrl = item.optString("VideoURL");
		this.adType = item.optInt("ADType");
		this.autoRedirect = item.optBoolean("AutoRedirect");
		this.rewardName = item.optString("RewardName");
		this.skipAllowSeconds = item.optInt("SkipAllowSeconds");
		this.videoImpressionUrl = item.optString("VideoImpressionURL");
		this.moreClickReportUrl = item.optString("MoreClickReportURL");
		this.partiTypeCode = item.optInt("PartiTypeCode");
		this.campaignCondition = item.optString("CampaignCondition");
	}

	public String getCampaignKey() {
		return this.campaignKey;
	}

	public String getAuth() {
		return this.auth;
	}

	/**
	 * Overwrites the auth value read from the list, so later getAuth calls return the new value.
	 */
	public void setAuth(String auth) {
		this.auth = auth;
	}

	public double getAverageRating() {
		return this.averageRating;
	}

	public String getLandscapeImageUrl() {
		return this.landscapeImageUrl;
	}

	public String getClickAction() {
		return this.clickAction;
	}

	public String getDescription() {
		return this.description;
	}

	public String getIconImageUrl() {
		return this.iconImageUrl;
	}

	public String getCampaignName() {
		return this.campaignName;
	}

	public String getDownloadCount() {
		return this.downloadCount;
	}

	public String getRedirectUrl() {
		return this.redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getVideoUrl() {
		return this.videoUrl;
	}

	public int getAdType() {
		return this.adType;
	}

	public boolean isAutoRedirect() {
		return this.autoRedirect;
	}

	public String getRewardName() {
		return this.rewardName;
	}

	public int getSkipAllowSeconds() {
		return this.skipAllowSeconds;
	}

	public String getVideoImpressionUrl() {
		return this.videoImpressionUrl;
	}

	public void setVideoImpressionUrl(String videoImpressionUrl) {
		this.videoImpressionUrl = videoImpressionUrl;
	}

	public String getMoreClickReportUrl() {
		return this.moreClickReportUrl;
	}

	public void setMoreClickReportUrl(String moreClickReportUrl) {
		this.moreClickReportUrl = moreClickReportUrl;
	}

	public int getPartiTypeCode() {
		return this.partiTypeCode;
	}

	public String getCampaignCondition() {
		return this.campaignCondition;
	}
}
