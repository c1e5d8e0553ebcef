/*
 * Stand-in for Google Play services' Plus entry point: its API and scope names, the account calls
 * (which sign the player out) and the current person (the signed-in player of a connected client).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus
{
	public static final String API = "plus";
	public static final String SCOPE_PLUS_LOGIN = "plus.login";

	public static class AccountApi
	{
		public static void clearDefaultAccount(GoogleApiClient client) { GoogleApiClient.player = null; }

		public static void revokeAccessAndDisconnect(GoogleApiClient client)
		{
			GoogleApiClient.player = null;
			client.disconnect();
		}
	}

	public static class PeopleApi
	{
		public static Person getCurrentPerson(GoogleApiClient client)
		{
			return client.isConnected() ? GoogleApiClient.player : null;
		}
	}
}
