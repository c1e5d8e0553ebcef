/*
 * Manages sign-in and the Games services (achievements, leaderboards, score submission) for the
 * game layer. Connect checks Play Services and builds the API client. The client's callbacks land
 * in onConnected and onConnectionFailed. A resolvable failure after a requested sign-in starts
 * resolution through ConnectApi, and its result returns in onActivityResult, which either connects
 * again or reports failure. Successful connections are reported by SendConnect with the player's
 * profile. The static reconnectRequired flag links the achievements screen result to ConnectCheck.
 */
package com.solnevio.dmaosnative;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.solnevio.gcm.GCMController;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DMGooglePlus 
		extends DMBaseClass 
		implements ResultCallback<People.LoadPeopleResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Set when a Games screen returns RESULT_RECONNECT_REQUIRED. ConnectCheck reports disconnected
	 * once and then clears it.
	 */
	public static boolean reconnectRequired = false;
	private static int achievementsRequestCode = 10002;
	private static int leaderboardsRequestCode = 10003;

	// Bool to track whether the sign-in button has been clicked.
	boolean mSignInClicked = false;
	// Last failed connection result, used to start its resolution.
	private ConnectionResult mConnectionResult=null;
	/**
	 * The Play Services availability check runs only on the first Connect call.
	 */
	boolean mFirstConnect = true;

	public DMGooglePlus(AosNative context) {
		InitMethods(context);
	}

	public void Connect(JSONObject json) {
		Log.d("FB2NATIVE", "Connect0");
		if(mFirstConnect)
		{
			mFirstConnect = false;

			if (!GCMController.checkPlayServices(act))
			{
				Log.d("FB2NATIVE", "Connect1");
				JSONObject send = (JSONObject)JSONValue.parse(AosNative.MakeMethod("onConnectionFailed"));
				send.put("isGPSFailed", true);
				AosNative.SendMessage(send.toString());
				return;
			}
		}

		Log.d("FB2NATIVE", "Connect2");
		// Returns without a reply while an attempt is already in progress.
		if (act.mGoogleApiClient != null && act.mGoogleApiClient.isConnecting()) {
			// already connecting
			return;
		}
		Log.d("FB2NATIVE", "Connect3");

		// Marks sign-in as requested, so the next resolvable failure starts resolution instead of
		// only being reported.
		mSignInClicked = true;
		mConnectionResult = null;

		// If the client cannot be built, the reply is the same isGPSFailed message as a Play
		// Services failure.
		if(!act.BuildConnectApiClient())
		{
			Log.d("FB2NATIVE", "Connect4");
			JSONObject send = (JSONObject)JSONValue.parse(AosNative.MakeMethod("onConnectionFailed"));
			send.put("isGPSFailed", true);
			AosNative.SendMessage(send.toString());
		}
	}

	/**
	 * Starts resolution with request code REQUEST_CODE_SIGN_IN, which onActivityResult matches. If
	 * mConnectionResult is null or the resolution cannot start, the exception falls back to a plain
	 * connect.
	 */
	public  void ConnectApi()
	{
		// If already connected, the profile is reported at once instead of starting resolution.
		if (act.mGoogleApiClient.isConnected()) {
			SendConnect();
		} else {
			try {
				mConnectionResult.startResolutionForResult(act, AosNative.REQUEST_CODE_SIGN_IN);
			} catch (Exception e) {
				act.mGoogleApiClient.connect();
			}
		}


	}

	public void Disconnect(JSONObject json) {
		if ((act.mGoogleApiClient != null) && (act.mGoogleApiClient.isConnected())) {
			// The default account is cleared and access revoked before disconnecting, so the next
			// Connect asks for an account again.
			Plus.AccountApi.clearDefaultAccount(act.mGoogleApiClient);  
			Plus.AccountApi.revokeAccessAndDisconnect(act.mGoogleApiClient);
			act.mGoogleApiClient.disconnect();
		}
	}

	public void ConnectCheck(JSONObject json)
	{
		JSONObject send = (JSONObject)JSONValue.parse(AosNative.MakeMethod("onConnectCheck"));
		// The flag overrides the client state for a single check and is reset after the reply.
		if (reconnectRequired) {
			send.put("isConnected", false);
			send.put("isConnecting", false);
		}
		else
		{
			send.put("isConnected", act.mGoogleApiClient.isConnected());
			send.put("isConnecting", act.mGoogleApiClient.isConnecting());
		}
		AosNative.SendMessage(send.toString());
		reconnectRequired = false;
	}

	public void ShowAchive(JSONObject json) {
		try {
			act.startActivityForResult(
					Games.Achievements.getAchievementsIntent(act.mGoogleApiClient),
					achievementsRequestCode
					);
		} catch (Exception e) {

		}

	}

	public void UnlockAchive(JSONObject json) {
		try {
			String achiveId = (String)json.get("achiveId");
			// Failures, including a missing achiveId, are silently ignored.
			Games.Achievements.unlock(act.mGoogleApiClient, achiveId);

		} catch (Exception e) {

		}


	} 

	public void ShowLeaderboards(JSONObject json) {
		try {
			act.startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(act.mGoogleApiClient),
					achievementsRequestCode
					);

		} catch (Exception e) {

		}

	}

	public void SetLeaderboards(JSONObject json) {
		try {
			// The key and score are read through toString; a missing or unparsable value is
			// silently ignored.
			Games.Leaderboards.submitScoreImmediate(act.mGoogleApiClient, json.get("key").toString(),
					Long.parseLong(json.get("score").toString()) );
		} catch (Exception e) {

		}

	}


	@Override
	public void onActivityResult(int request,int response,final Intent data) {
		// Sign-in resolution finished successfully: connect again
		if (request == AosNative.REQUEST_CODE_SIGN_IN && response == Activity.RESULT_OK) {
			// After a successful resolution, the client connects only if it is idle. onConnected
			// then reports the profile.
			if (!act.mGoogleApiClient.isConnected() && !act.mGoogleApiClient.isConnecting() ) {
				act.mGoogleApiClient.connect();
			}

		} else if (request == AosNative.REQUEST_CODE_SIGN_IN) {
			// Sign-in resolution cancelled or failed: report it.
			AosNative.SendMessage(AosNative.MakeMethod("onConnectionFailed"));
		}

		// ShowAchive and ShowLeaderboards both launch with this code, so a reconnect-required
		// result from either screen is flagged here.
		if (request == achievementsRequestCode) {
			if (response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				reconnectRequired = true;
			}
		}
	}

	void SendConnect(){
		// A null person is reported as onConnectionFailed instead of onConnected.
		Person person = Plus.PeopleApi.getCurrentPerson(act.mGoogleApiClient);
		JSONObject json=(JSONObject)JSONValue.parse(AosNative.MakeMethod("onConnected"));
		if(person!=null){
			json.put("id", person.getId());
			json.put("name", person.getDisplayName());
			json.put("imageUrl", person.getImage().getUrl());
			AosNative.SendMessage(json.toString());
		}else{
			AosNative.SendMessage(AosNative.MakeMethod("onConnectionFailed"));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		SendConnect();
	}


	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection reconnects immediately; the result arrives again in onConnected
		// or onConnectionFailed.
		act.mGoogleApiClient.connect();
		AosNative.SendLogMessage( "onConnectionSuspended-" + cause );
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			// Show a localized error dialog.
			AosNative.SendMessage(AosNative.MakeMethod("onConnectionFailed"));
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), act,0).show();
			return;
		}
		// Kept so ConnectApi can start its resolution.
		mConnectionResult = result;

		if (!mSignInClicked) {
			// Sign-in was not requested: only report the failure.
			AosNative.SendMessage(AosNative.MakeMethod("onConnectionFailed"));
		} else {
			// Cleared first, so a second resolvable failure is only reported and no resolution
			// loop starts.
			mSignInClicked = false;
			ConnectApi();
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		// On success, each person's name is logged, and the buffer is closed in finally even if
		// reading fails. SIGN_IN_REQUIRED disconnects and connects again.
		switch (peopleData.getStatus().getStatusCode()) {
		case CommonStatusCodes.SUCCESS:
			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			try {
				int count = personBuffer.getCount();
				for (int i = 0; i < count; i++) {
					Person person = personBuffer.get(i);
					AosNative.SendLogMessage("Person-"+ person.getDisplayName() );
				}
			} finally {
				personBuffer.close();
			}
			break;
		case CommonStatusCodes.SIGN_IN_REQUIRED:
			act.mGoogleApiClient.disconnect();
			act.mGoogleApiClient.connect();
			break;
		default:
			AosNative.SendLogMessage( "Error when listing people: " + peopleData.getStatus() );
			break;
		}
	}
}
