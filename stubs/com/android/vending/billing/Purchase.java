/*
 * Stand-in for the Play billing helper's Purchase: a bought sku, its order json and a signature
 * (here a hash of that json).
 */
package com.android.vending.billing;

public class Purchase
{
	private final String itemType, sku, json;

	public Purchase(String itemType, String sku, String json)
	{
		this.itemType = itemType;
		this.sku = sku;
		this.json = json;
	}

	public String getItemType() { return itemType; }

	public String getSku() { return sku; }

	public String getOriginalJson() { return json; }

	public String getSignature() { return Integer.toHexString(json.hashCode()); }
}
