/*
 * Stand-in for the Play billing helper (IabHelper) and, through its static fields, the store it
 * talks to. Billing answers unpaid: the store lists a sku's price only where a test's own code put
 * it in prices or a calls file set it with setPrice, a purchase succeeds only for a sku a test put
 * in buyable, and setup fails only when a test cleared available. Every answer comes on the main
 * looper.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public static boolean available = true;
	public static final Map<String, String> prices = new HashMap<String, String>();
	public static final Set<String> buyable = new HashSet<String>();
	/** Purchases made and not yet consumed, by sku. */
	public static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	/** Lists a sku's price in the store. Prices only: nothing here makes a purchase paid. */
	public static void setPrice(String sku, String price) { prices.put(sku, price); }

	private final Handler main = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {}

	public void enableDebugLogging(boolean enable) {}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		main.post(new Runnable()
		{
			public void run() { listener.onIabSetupFinished(new IabResult(available, available ? "Setup successful." : "Billing unavailable.")); }
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		for (String sku : skus) if (prices.containsKey(sku)) inv.details.put(sku, new SkuDetails(prices.get(sku)));
		inv.purchases.putAll(owned);
		main.post(new Runnable()
		{
			public void run() { listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."), inv); }
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String payload)
	{
		final Purchase p = buyable.contains(sku) ? new Purchase("inapp", sku, "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}") : null;
		if (p != null) owned.put(sku, p);
		main.post(new Runnable()
		{
			public void run() { listener.onIabPurchaseFinished(new IabResult(p != null, p != null ? "Success" : "Not bought: " + sku), p); }
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final boolean held = purchase != null && owned.remove(purchase.getSku()) != null;
		main.post(new Runnable()
		{
			public void run() { listener.onConsumeFinished(purchase, new IabResult(held, held ? "Consumed." : "Not owned.")); }
		});
	}

	/** The stand-in's purchase flow answers directly, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	public void dispose() {}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
