/* Stand-in for Google Play services' RealTimeMessage: the bytes a peer sent. */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
	private final byte[] data;

	public RealTimeMessage(byte[] data) { this.data = data; }

	public byte[] getMessageData() { return data; }
}
