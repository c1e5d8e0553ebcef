/* Stand-in for the Play billing helper's SkuDetails: a sku's price as the store shows it. */
package com.android.vending.billing;

public class SkuDetails
{
	private final String price;

	public SkuDetails(String price) { this.price = price; }

	public String getPrice() { return price; }
}
