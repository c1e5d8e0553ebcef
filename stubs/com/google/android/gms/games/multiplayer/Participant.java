/* Stand-in for Google Play services' Participant: one player in a room, by id, with a status. */
package com.google.android.gms.games.multiplayer;

public class Participant
{
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;

	private final String id;
	private final int status;

	public Participant(String id, int status)
	{
		this.id = id;
		this.status = status;
	}

	public String getParticipantId() { return id; }

	public int getStatus() { return status; }
}
