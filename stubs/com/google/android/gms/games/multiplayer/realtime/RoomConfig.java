/*
 * Stand-in for Google Play services' RoomConfig: what a room is created or joined with; the
 * stand-in keeps the room, message and room-status listeners, the invited players and the
 * invitation to accept.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class RoomConfig
{
	public final RoomUpdateListener listener;
	public RealTimeMessageReceivedListener messageListener;
	public RoomStatusUpdateListener statusListener;
	public final List<String> invitees = new ArrayList<String>();
	public String invitationId;

	private RoomConfig(RoomUpdateListener listener) { this.listener = listener; }

	public static Bundle createAutoMatchCriteria(int min, int max, long exclusiveMask)
	{
		Bundle b = new Bundle();
		b.putInt("min", min);
		b.putInt("max", max);
		b.putLong("exclusiveMask", exclusiveMask);
		return b;
	}

	public static Builder builder(RoomUpdateListener listener) { return new Builder(listener); }

	public static class Builder
	{
		private final RoomConfig config;

		Builder(RoomUpdateListener listener) { config = new RoomConfig(listener); }

		/* Games.RealTimeMultiplayer plays the other players' messages and status changes to these. */
		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener l) { config.messageListener = l; return this; }

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener l) { config.statusListener = l; return this; }

		/* Auto-matching finds no other device here. */
		public Builder setAutoMatchCriteria(Bundle criteria) { return this; }

		public Builder setVariant(int variant) { return this; }

		public Builder addPlayersToInvite(ArrayList<String> players) { config.invitees.addAll(players); return this; }

		public Builder setInvitationIdToAccept(String id) { config.invitationId = id; return this; }

		public RoomConfig build() { return config; }
	}
}
