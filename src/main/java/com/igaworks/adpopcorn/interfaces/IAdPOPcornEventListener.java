/*
 * One callback, made when the offerwall page has been closed.
 */
package com.igaworks.adpopcorn.interfaces;

public interface IAdPOPcornEventListener {

	public void OnClosedOfferWallPage();
}
