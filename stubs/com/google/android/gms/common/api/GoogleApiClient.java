/*
 * Stand-in for Google Play services' GoogleApiClient, the signed-in connection to the games and
 * plus services. There is no account here: a player exists only when a test's own code sets
 * GoogleApiClient.player, or a calls file calls signIn, as the sign-in screen would. connect()
 * answers on the main looper: onConnected when a player is set, else onConnectionFailed with
 * SIGN_IN_REQUIRED and a sign-in screen as its resolution. The games calls record what they were
 * given in record.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	/** The player signed in on this device, or null. */
	public static Person player = null;

	/** Makes that person the player signed in on this device, as the sign-in screen would. */
	public static void signIn(String id, String name, String imageUrl) { player = new Person(id, name, imageUrl); }

	public final List<String> record = new ArrayList<String>();
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected, connecting;

	private GoogleApiClient(Builder b)
	{
		callbacks = b.callbacks;
		failedListener = b.failedListener;
	}

	public void connect()
	{
		if (connected || connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!connecting) return;
				connecting = false;
				if (player != null)
				{
					connected = true;
					callbacks.onConnected(new Bundle());
				}
				else
				{
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
				}
			}
		});
	}

	public void disconnect() { connected = connecting = false; }

	public boolean isConnected() { return connected; }

	public boolean isConnecting() { return connecting; }

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {}

		public Builder addApi(String api) { return this; }

		public Builder addScope(String scope) { return this; }

		public Builder addConnectionCallbacks(ConnectionCallbacks c)
		{
			if (c == null) throw new NullPointerException("callbacks");
			callbacks = c;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l)
		{
			if (l == null) throw new NullPointerException("listener");
			failedListener = l;
			return this;
		}

		public GoogleApiClient build() { return new GoogleApiClient(this); }
	}
}
