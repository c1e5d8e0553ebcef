/*
 * Bridges the Play in-app billing helper to the native side: ChargeInit sets up one shared
 * IabHelper, queries the requested SKUs, and replies with a ChargeInit message carrying prices and
 * any owned purchases. Charge launches a purchase for one SKU, and the purchase listener queues
 * and sends a Charge message. ChargeFinish later consumes the held purchase, and the consume
 * listener sends ChargeFinish and dequeues. SKU_ID, mPurchase, verifi and the signature fields are
 * shared between these calls and listeners, so each step reads what an earlier step left there.
 */
package com.solnevio.dmaosnative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DMInApp extends DMBaseClass
{
	static final String TAG = "AndroidBilling";

	/**
	 * Passed to launchPurchaseFlow and matched in onActivityResult to pick out the purchase result
	 * intent.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Overwritten by Charge and by the inventory loop; the purchase listener accepts only a
	 * purchase whose SKU equals the value held here.
	 */
	static String SKU_ID = "IAB_item_ID";

	static IabHelper mHelper = null;

	Purchase mPurchase;

	String verifi, signatureData = "", purchaseData = "";

	/**
	 * Charge messages for purchases not yet consumed; the consume listener removes entries from
	 * the front.
	 */
	static JSONArray skuIds = null;

	static JSONArray chargeList = new JSONArray();

	/**
	 * Maps each SKU to a two-element array of amount text and currency prefix.
	 */
	static JSONObject goodsList = new JSONObject();

	/**
	 * Starts true and stays true if setup or the query fails; only a successful query clears it,
	 * and any SKU without a usable price sets it again.
	 */
	static boolean isDetailsFailed = true;
	
	boolean IsChargeInit = false;

	public DMInApp(AosNative context)
	{
		InitMethods(context);
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// A failed query still answers, with whatever chargeList and goodsList already hold.
			if(result == null || result.isFailure())
			{
				SendChargeInit();

				return;
			}

			Log.d(TAG, "QueryInventoryFinishedListener.");

			isDetailsFailed = false;

			int count = skuIds.size(), checkCount = 0;

			// Runs i from 0 to count - 1.
			for(int i = -1; ++i < count;)
			{
				SKU_ID = (String)skuIds.get(i);

				try
				{
					SkuDetails detail = inventory.getSkuDetails(SKU_ID);

					if(detail == null)
					{
						Log.d(TAG, "NULL:" + SKU_ID);

						isDetailsFailed = true;
					}
					else
					{
						String price = detail.getPrice();

						if(price == null || price.isEmpty())
						{
							isDetailsFailed = true;
						}
						else
						{
							JSONArray list = new JSONArray();

							int firstDigit = -1, length = price.length();

							// Split the price into its numeric part and the leading currency prefix
							for(; ++firstDigit < length && !Character.isDigit(price.charAt(firstDigit));){}

							// "$1.99" gives firstDigit 1 and stores ["1.99", "$"]; "1,99 €" gives
							// 0 and "Free" gives length, so both keep the whole string with an
							// empty prefix.
							if(firstDigit == 0 || firstDigit == length)
							{
								list.add(price);
								list.add("");
							}
							else
							{
								list.add(price.substring(firstDigit));
								list.add(price.substring(0, firstDigit));
							}

							goodsList.put(SKU_ID, list);

							Log.d(TAG, SKU_ID + ":" + price);

							checkCount++;
						}
					}
				}
				catch(Exception e){ isDetailsFailed = true; }

				try
				{
					Purchase ownedPurchase = inventory.getPurchase(SKU_ID);
	
					// Owned purchases are queued so the ChargeInit reply can report them;
					// mPurchase keeps only the last one found.
					if(ownedPurchase != null && verifyDeveloperPayload(ownedPurchase))
					{
						Log.d(TAG, "We have gas. Consuming it.:" + ownedPurchase.getItemType());
	
						mPurchase = ownedPurchase;

						JSONObject json = new JSONObject();

						json.put("method", "Charge");
						json.put("charge", "true");
						json.put("id", SKU_ID);
						json.put("verifi", verifi);

						chargeList.add(json);
					}
				}
				catch(Exception e){}
			}

			Log.d(TAG, "Query inventory was successful:" + checkCount + "/" + count);

			SendChargeInit();
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if(result.isSuccess()) Log.d(TAG, "Consumption successful. Provisioning.");

			Log.d(TAG, "End consumption flow.");

			AosNative.SendMessage(AosNative.MakeMethod("ChargeFinish"));
			
			// Removes the oldest queued charge once consumption ends, successful or not.
			chargeList.remove(0);
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Failure and unverified purchases both answer with a bare Charge method message.
			if(result.isFailure())
			{
				AosNative.SendMessage(AosNative.MakeMethod("Charge"));

				return;
			}

			if(!verifyDeveloperPayload(purchase))
			{
				AosNative.SendMessage(AosNative.MakeMethod("Charge"));

				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only a purchase for the SKU requested by the latest Charge call is queued and
			// reported.
			if(purchase.getSku().equals(SKU_ID))
			{
				Log.d(TAG, "Purchase is gas. Starting gas consumption.");

				mPurchase = purchase;

				JSONObject json = new JSONObject();

				json.put("method", "Charge");
				json.put("charge", "true");
				json.put("id", SKU_ID);
				json.put("verifi", verifi);

				chargeList.add(json);

				AosNative.SendMessage(json);
			}
		}
	};

	public void SendChargeInit()
	{
		Log.d(TAG, "isDetailsFailed" + isDetailsFailed);
		
		JSONObject reJson = new JSONObject();

		reJson.put("method", "ChargeInit");
		reJson.put("chargeList", chargeList);
		reJson.put("goodsList", goodsList);
		reJson.put("isDetailsFailed", isDetailsFailed);

		AosNative.SendMessage(reJson);
	}

	public void ChargeInit(JSONObject json)
	{
		// An existing helper means setup already ran, so the cached lists are resent instead of
		// being built again.
		IsChargeInit = true;
		
		if(mHelper != null)
		{
			SendChargeInit();

			return;
		}

		Log.d(TAG, "ChargeInit");

		mHelper = new IabHelper(AosNative.instance, null);

		mHelper.enableDebugLogging(true);

		// Read before setup, because both the setup and inventory listeners index this array.
		skuIds = (JSONArray)json.get("goods");
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if(result.isSuccess())
				{
					ArrayList<String> additionalSkuList = new ArrayList<String>();

					int count = skuIds.size();

					for(int i = -1; ++i < count;) additionalSkuList.add((String)skuIds.get(i));

					Log.d(TAG, "Setup successful. Querying inventory. count:" + count);

					mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
					
					if(mHelper == null) Log.d(TAG, "Help Null");
				}
				else
				{
					// On setup failure the user must tap OK before ChargeInit is sent, with
					// isDetailsFailed still true.
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AosNative.instance);

					alert_confirm.setTitle("IabHelper Failed!!").setMessage("Payment Module Error.").setCancelable(false).setPositiveButton("OK",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
						        SendChargeInit();
							}
						});

			        AlertDialog alert = alert_confirm.create();

			        alert.show();
				}
			}
		});
	}

	public void Charge(JSONObject json)
	{
		SKU_ID = (String)json.get("id");

		// Cleared so verification of this purchase cannot reuse signature data from an earlier
		// one.
		signatureData = purchaseData = "";

		if(mHelper == null)
		{
			AosNative.SendMessage(AosNative.MakeMethod("Charge"));

			return;
		}

		AosNative.instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mHelper.launchPurchaseFlow(AosNative.instance, SKU_ID, RC_REQUEST, mPurchaseFinishedListener, "");
			}
		});
	}

	public void ChargeFinish(JSONObject json)
	{
		AosNative.mHandler.post(new Runnable()
		{
			public void run()
			{
				// Consumes whichever purchase was held last, whether it came from a new purchase
				// or from the inventory query.
				mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);

		if(requestCode == RC_REQUEST && data != null)
		{
			// Kept for verifyDeveloperPayload, which prefers these extras over the Purchase
			// object's own fields.
			signatureData = data.getStringExtra("INAPP_DATA_SIGNATURE");
			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		}
	}

	protected void onDestroy()
	{
		if (mHelper != null) mHelper.dispose();

		// Nulled so the next ChargeInit creates and sets up a fresh helper.
		mHelper = null;

		Log.d(TAG, "onDestroy");
	}

	/**
	 * Builds a JSON object of signature and signed data, stores it in verifi for the Charge
	 * messages, and returns true once verifi holds it.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		try
		{
			JSONObject json = new JSONObject();

			if(!signatureData.isEmpty()) json.put("signature", signatureData);
			else json.put("signature", p.getSignature());

			if(!purchaseData.isEmpty()) json.put("signedData", purchaseData);
			else json.put("signedData", p.getOriginalJson());

			verifi = json.toString();

			Log.d(TAG, "JSONver=>" + verifi);
		}
		catch(Exception e){}

		return verifi != null && verifi != "";
	}
}
