/* Stand-in for Google Play services' TurnBasedMatch; the code only passes it through. */
package com.google.android.gms.games.multiplayer.turnbased;

public interface TurnBasedMatch
{
}
