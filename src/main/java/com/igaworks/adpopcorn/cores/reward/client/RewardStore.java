/*
 * Keeps the header values of the pending reward answer: each field is set through its setter and
 * read through its getter, with no parsing or checks. Until it is set, each string is null and
 * result is false. totalCount has a setter but no getter, so this class can store it but not give
 * it back.
 */
package com.igaworks.adpopcorn.cores.reward.client;

/**
 * What the last pending client reward answer said, kept for the completion requests.
 */
public class RewardStore {

	private boolean result;
	private String message;
	private String userKey;
	private String appId;
	private String productName;
	private int totalCount;

	public boolean getResult() {
		return this.result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserKey() {
		return this.userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getProductName() {
		return this.productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
