/*
 * Stand-in for the display-ad SDK's error code holder (an ad service is not rebuilt here).
 */
package com.igaworks.displayad.common;

public class DAErrorCode {
	private int errorCode;

	public DAErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
