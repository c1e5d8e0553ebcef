/*
 * Drives AosNative as the Unity side does: send turns single-quoted test JSON into real JSON and
 * passes it to RecvMessage, and replies are read back by method name through UnityLog. DMInApp and
 * IabHelper keep static state, so setUp resets it and the IabHelper switches (available, prices,
 * buyable, owned) before building a fresh activity. Nearly every test calls DMSetAppActive("1")
 * first; routesRequests shows that before it DMUtil requests fail as an unknown class.
 */
package com.solnevio.dmaosnative;

import static com.solnevio.dmaosnative.UnityLog.reply;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.IabHelper;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** AosNative's routing, DMUtil and DMInApp, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	ActivityController<AosNative> ctl;
	AosNative act;

	@Before
	public void setUp()
	{
		// Static fields outlive each test, so leftovers would leak into the next.
		DMInApp.mHelper = null;
		DMInApp.goodsList.clear();
		DMInApp.chargeList.clear();
		IabHelper.available = true;
		IabHelper.prices.clear();
		IabHelper.buyable.clear();
		IabHelper.owned.clear();
		ctl = Robolectric.buildActivity(AosNative.class).setup();
		act = ctl.get();
	}

	void send(String request)
	{
		// Every single quote becomes a double quote, so a request cannot carry a literal
		// apostrophe.
		act.RecvMessage(request.replace('\'', '"'));
	}

	@Test
	public void routesRequestsAndReportsUnknownClassOrMethod()
	{
		send("{'class':'DMUtil','method':'CheckAsyncTask'}");
		// Before DMSetAppActive, DMUtil is not found and isGPSFailed is true; after it, both
		// succeed.
		assertEquals("DMUtil::Not Find Class:DMUtil", reply("onErrorLog").get("message"));
		act.BuildGooglePlayService("1");
		assertEquals(true, reply("OnSetAppActive").get("isGPSFailed"));

		act.DMSetAppActive("1");
		send("{'class':'DMUtil','method':'CheckAsyncTask'}");
		assertEquals(true, reply("CheckAsyncTask").get("result"));
		act.BuildGooglePlayService("1");
		assertEquals(false, reply("OnSetAppActive").get("isGPSFailed"));
		send("{'class':'DMNope','method':'Go'}");
		// Error messages read class:method:text; an unknown class leaves the method part empty.
		assertEquals("DMNope::Not Find Class:DMNope", reply("onErrorLog").get("message"));
		send("{'class':'DMUtil','method':'Go'}");
		assertEquals("DMUtil:Go:Not Find Method:Go", reply("onErrorLog").get("message"));
		act.RecvMessage("not json");
		// Unparsable input has neither class nor method, so the message begins "::".
		assertTrue(((String) reply("onErrorLog").get("message")).startsWith("::"));
	}

	@Test
	public void initLocaleRepliesMarketCountryLanguage()
	{
		act.DMInitLocale("DMNative");
		JSONObject r = reply("OnInitLocale");
		// Country and language come from the test locale, en-US.
		assertEquals("glb", r.get("market"));
		assertEquals("US", r.get("country"));
		assertEquals("en", r.get("language"));
	}

	@Test
	public void openUriAndShowWebOpenTheUrl()
	{
		act.DMSetAppActive("1");
		send("{'class':'DMUtil','method':'OpenUri','url':'market://details?id=a.b'}");
		// Each URL opens an ACTION_VIEW activity with the URL as its data.
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("market://details?id=a.b"), open.getData());
		send("{'class':'DMUtil','method':'ShowWeb','url':'https://example.org/x'}");
		assertEquals(Uri.parse("https://example.org/x"), shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void exitDialogNoCancelsAndYesFinishes()
	{
		act.DMSetAppActive("1");
		send("{'class':'DMUtil','method':'ExitDialog'}");
		AlertDialog no = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After No the dialog closes and the activity keeps running.
		assertTrue(UnityLog.await(() -> !no.isShowing()));
		assertFalse(act.isFinishing());

		send("{'class':'DMUtil','method':'ExitDialog'}");
		AlertDialog yes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Each ExitDialog request builds a new dialog.
		assertNotSame(no, yes);
		yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(UnityLog.await(() -> act.isFinishing()));
	}

	@Test
	public void chargeInitSplitsPricesAndReportsMissingDetails()
	{
		IabHelper.prices.put("gem1", "$0.99");
		IabHelper.prices.put("gem2", "1200");
		IabHelper.prices.put("gem3", "US$ 4.50");
		act.DMSetAppActive("1");
		send("{'class':'DMInApp','method':'ChargeInit','goods':['gem1','gem2','gem3','gem4']}");
		JSONObject r = reply("ChargeInit");
		JSONObject goods = (JSONObject) r.get("goodsList");
		// Each price is split into amount and prefix: "$0.99" gives "0.99" and "$", "1200" an
		// empty prefix, "US$ 4.50" keeps the space in "US$ ".
		assertEquals("[\"0.99\",\"$\"]", goods.get("gem1").toString());
		assertEquals("[\"1200\",\"\"]", goods.get("gem2").toString());
		assertEquals("[\"4.50\",\"US$ \"]", goods.get("gem3").toString());
		// gem4 has no price, so it is left out and isDetailsFailed is true.
		assertNull(goods.get("gem4"));
		assertEquals(true, r.get("isDetailsFailed"));
		assertEquals("[]", r.get("chargeList").toString());
	}

	@Test
	public void chargeInitWithoutBillingShowsAlertThenReplies()
	{
		IabHelper.available = false;
		act.DMSetAppActive("1");
		send("{'class':'DMInApp','method':'ChargeInit','goods':['gem1']}");
		// Without billing no reply comes until the alert's OK is pressed.
		assertNull(reply("ChargeInit"));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(true, reply("ChargeInit").get("isDetailsFailed"));
	}

	@Test
	public void chargeIsUnpaidUnlessBoughtThenFinishConsumes()
	{
		act.DMSetAppActive("1");
		send("{'class':'DMInApp','method':'Charge','id':'gem1'}");
		// Charge before ChargeInit replies with the method name only.
		assertEquals("{\"method\":\"Charge\"}", UnityLog.last("Charge").split(" ", 2)[1]);

		IabHelper.prices.put("gem1", "$1");
		send("{'class':'DMInApp','method':'ChargeInit','goods':['gem1']}");
		assertEquals(false, reply("ChargeInit").get("isDetailsFailed"));
		int before = UnityLog.all().size();
		send("{'class':'DMInApp','method':'Charge','id':'gem1'}");
		// Known but not buyable, the reply holds one key and exactly one log line is added.
		assertEquals(1, reply("Charge").size());
		assertEquals(before + 1, UnityLog.all().size());

		IabHelper.buyable.add("gem1");
		send("{'class':'DMInApp','method':'Charge','id':'gem1'}");
		// Completes the purchase flow with the request code DMInApp uses and the signature and
		// purchase data as extras.
		act.onActivityResult(DMInApp.RC_REQUEST, Activity.RESULT_OK,
			new Intent().putExtra("INAPP_DATA_SIGNATURE", "sig").putExtra("INAPP_PURCHASE_DATA", "data"));
		JSONObject paid = reply("Charge");
		// charge is the string "true", and verifi is a JSON string holding signature and
		// signedData.
		assertEquals("true", paid.get("charge"));
		assertEquals("gem1", paid.get("id"));
		JSONObject verifi = (JSONObject) JSONValue.parse((String) paid.get("verifi"));
		assertEquals("sig", verifi.get("signature"));
		assertEquals("data", verifi.get("signedData"));
		// The purchase stays in chargeList until ChargeFinish.
		assertEquals(1, DMInApp.chargeList.size());

		send("{'class':'DMInApp','method':'ChargeFinish'}");
		assertNotNull(reply("ChargeFinish"));
		assertTrue(DMInApp.chargeList.isEmpty());
		// ChargeFinish empties chargeList and gem1 is no longer owned.
		assertFalse(IabHelper.owned.containsKey("gem1"));
	}

	@Test
	public void destroyReachesTheHelpers()
	{
		act.DMSetAppActive("1");
		send("{'class':'DMInApp','method':'ChargeInit','goods':[]}");
		assertNotNull(reply("ChargeInit"));
		assertNotNull(DMInApp.mHelper);
		// Destroying the activity must clear DMInApp's helper.
		ctl.pause().stop().destroy();
		assertNull(DMInApp.mHelper);
	}
}
