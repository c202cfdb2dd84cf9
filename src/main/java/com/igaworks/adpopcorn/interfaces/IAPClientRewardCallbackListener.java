/*
 * Callbacks for the client reward flow: one with the pending reward items, one with the result of
 * reporting a reward as given.
 */
package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.model.APClientRewardItem;

public interface IAPClientRewardCallbackListener {

	public void onGetRewardInfo(boolean result, String message, APClientRewardItem[] rewardItems);

	public void onDidGiveRewardItemResult(boolean result, String message, int rewardServerRespState, String rewardName);
}
