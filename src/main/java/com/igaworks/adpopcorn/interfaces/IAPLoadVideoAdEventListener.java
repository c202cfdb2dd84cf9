/*
 * Callbacks telling whether a video ad load succeeded, with the error on failure.
 */
package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.common.APVideoError;

public interface IAPLoadVideoAdEventListener {

	public void OnLoadVideoAdSuccess();

	public void OnLoadVideoAdFailure(APVideoError error);
}
