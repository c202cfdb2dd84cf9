/*
 * An error code and message for video-ad listener failures, fixed when the object is built.
 */
package com.igaworks.adpopcorn.cores.common;

public class APVideoError {

	private int errorCode;
	private String errorMessage;

	public APVideoError(int errorCode, String errorMessage) {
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
