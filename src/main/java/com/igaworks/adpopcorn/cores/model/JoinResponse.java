package com.igaworks.adpopcorn.cores.model;

/**
 * One network answer: the body text, an extra value handed back with it (the reward key), whether
 * the request timed out, and for package checks whether the package is installed.
 */
public class JoinResponse {

	/**
	 * Starts empty, and setResult maps null to "", so getResult never returns null.
	 */
	private String result = "";
	private String extraData = "";
	private boolean timeout;
	private boolean installed;

	public void setResult(String result) {
		this.result = result == null ? "" : result;
	}

	public String getResult() {
		return this.result;
	}

	public String getResponseString() {
		return this.result;
	}

	public void setExtraResult(String extraData) {
		this.extraData = extraData;
	}

	/**
	 * Shares its field with setExtraResult, so whichever runs last wins.
	 */
	public void setRewardKey(String rewardKey) {
		this.extraData = rewardKey;
	}

	public String getExtraData() {
		return this.extraData;
	}

	public void setNetworkTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public boolean isTimeout() {
		return this.timeout;
	}

	/**
	 * Only a timeout counts as an error. A body that reports failure still gives false here.
	 */
	public boolean hasError() {
		return this.timeout;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isInstalled() {
		return this.installed;
	}
}
