/*
 * An error code and message for popup-ad listener failures, both fixed when the object is built.
 */
package com.igaworks.adpopcorn.cores.common;

public class APPopupAdError {

	private int errorCode;
	private String errorMessage;

	public APPopupAdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}
}
