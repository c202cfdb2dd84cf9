/*
 * One callback with the earnable total reward and its count, and whether the query succeeded.
 */
package com.igaworks.adpopcorn.interfaces;

public interface IAPRewardInfoCallbackListener {

	public void OnEarnableTotalRewardInfo(boolean queryResult, int totalCount, String totalReward);
}
