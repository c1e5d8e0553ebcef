/* Stand-in for Google Play services' RoomStatusUpdateListener: changes in a room's peers. */
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface RoomStatusUpdateListener
{
	void onConnectedToRoom(Room room);
	void onDisconnectedFromRoom(Room room);
	void onP2PConnected(String participantId);
	void onP2PDisconnected(String participantId);
	void onPeerDeclined(Room room, List<String> participantIds);
	void onPeerInvitedToRoom(Room room, List<String> participantIds);
	void onPeerJoined(Room room, List<String> participantIds);
	void onPeerLeft(Room room, List<String> participantIds);
	void onPeersConnected(Room room, List<String> participantIds);
	void onPeersDisconnected(Room room, List<String> participantIds);
	void onRoomAutoMatching(Room room);
	void onRoomConnecting(Room room);
}
