/* Stand-in for the Play billing helper's Inventory: sku details and owned purchases, by sku. */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return details.get(sku); }

	public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
