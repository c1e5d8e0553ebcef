/* Stand-in for Google Play services' GamesStatusCodes: the status of a games call. */
package com.google.android.gms.games;

public class GamesStatusCodes
{
	public static final int STATUS_OK = 0;
}
