/*
 * Stand-in for the display-ad SDK's popup event listener (an ad service is not rebuilt here).
 */
package com.igaworks.displayad.interfaces;

import com.igaworks.displayad.common.DAErrorCode;

public interface IPopupEventCallbackListener {
	void OnPopupAdClosed();

	void OnPopupAdReceiveFailed(DAErrorCode errorCode);

	void OnPopupAdReceiveSuccess();
}
