/*
 * Callbacks for the popup ad's load and show results, each failure with its error, and for the
 * popup closing.
 */
package com.igaworks.adpopcorn.interfaces;

import com.igaworks.adpopcorn.cores.common.APPopupAdError;

public interface IAPPopupAdEventListener {

	public void OnLoadPopupAdSuccess();

	public void OnLoadPopupAdFailure(APPopupAdError error);

	public void OnShowPopupAdSuccess();

	public void OnShowPopupAdFailure(APPopupAdError error);

	public void OnPopupAdClose();
}
