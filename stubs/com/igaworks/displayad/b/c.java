/*
 * Stand-in for the display-ad SDK's model of one ad (an ad service is not rebuilt here).
 */
package com.igaworks.displayad.b;

public class c {
	private String imageUrl;

	public c(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** The ad's image url. */
	public String b() {
		return imageUrl;
	}
}
