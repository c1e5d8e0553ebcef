/*
 * Stand-in for Google Play services' Room: a room id and its participants. A participant's id is
 * the player's id here.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room
{
	private final String id;
	private final ArrayList<Participant> participants;

	public Room(String id, List<Participant> participants)
	{
		this.id = id;
		this.participants = new ArrayList<Participant>(participants);
	}

	public String getRoomId() { return id; }

	public ArrayList<Participant> getParticipants() { return participants; }

	public String getParticipantId(String playerId)
	{
		for (Participant p : participants) if (p.getParticipantId().equals(playerId)) return playerId;
		return null;
	}
}
