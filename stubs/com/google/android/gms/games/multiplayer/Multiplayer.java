/* Stand-in for Google Play services' Multiplayer: the extras the games screens return. */
package com.google.android.gms.games.multiplayer;

public class Multiplayer
{
	public static final String EXTRA_INVITATION = "invitation";
	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
}
