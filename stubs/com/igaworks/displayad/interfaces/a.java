/*
 * Stand-in for the display-ad SDK's network answer listener (an ad service is not rebuilt here).
 */
package com.igaworks.displayad.interfaces;

public interface a {
	void onNetResponseListener(int what, String netStateCode, String responseString, boolean isTimeout);
}
