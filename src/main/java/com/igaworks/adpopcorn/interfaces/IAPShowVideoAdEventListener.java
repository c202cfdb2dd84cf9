/*
 * Callbacks for whether showing a video ad succeeded, with the error on failure, and for the video
 * ad closing.
 */
package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.common.APVideoError;

public interface IAPShowVideoAdEventListener {

	public void OnShowVideoAdSuccess();

	public void OnShowVideoAdFailure(APVideoError error);

	public void OnVideoAdClose();
}
