/* Stand-in for Google Play services' Invitation: an invitation to a room, by id, carried in intents. */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable
{
	private final String id;

	public Invitation(String id) { this.id = id; }

	public String getInvitationId() { return id; }

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) { out.writeString(id); }
}
