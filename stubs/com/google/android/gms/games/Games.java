/*
 * Stand-in for Google Play services' Games entry point. The screens are plain intents whose
 * action names the screen; their results come back through the activity. Achievements,
 * leaderboards and sent messages are recorded in the client's record. Real-time multiplayer has
 * no other device: create and join answer on the main looper with a Room of the signed-in player
 * (joined) and the players the config invites, or with SIGN_IN_REQUIRED when the client is not
 * connected; leave answers onLeftRoom. The other players' side of the newest room that create or
 * join answered is played, for a calls file, by opponentJoins, opponentSends and opponentLeaves.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class Games
{
	public static final String API = "games";
	public static final String SCOPE_GAMES = "games";
	public static final String EXTRA_PLAYER_IDS = "players";

	static Intent screen(String name) { return new Intent(Games.class.getName() + "." + name); }

	static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	public static class Achievements
	{
		public static Intent getAchievementsIntent(GoogleApiClient client) { return screen("ACHIEVEMENTS"); }

		public static void unlock(GoogleApiClient client, String id) { client.record.add("unlock " + id); }
	}

	public static class Leaderboards
	{
		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) { return screen("LEADERBOARDS"); }

		public static void submitScoreImmediate(GoogleApiClient client, String board, long score)
		{
			client.record.add("score " + board + " " + score);
		}
	}

	public static class Players
	{
		public static String getCurrentPlayerId(GoogleApiClient client)
		{
			return client.isConnected() && GoogleApiClient.player != null ? GoogleApiClient.player.getId() : null;
		}
	}

	public static class Invitations
	{
		public static Intent getInvitationInboxIntent(GoogleApiClient client) { return screen("INVITATION_INBOX"); }
	}

	public static class RealTimeMultiplayer
	{
		/** The newest room that create or join answered, and the config it was made with. */
		static Room newestRoom;
		static RoomConfig newestConfig;

		public static Intent getSelectOpponentsIntent(GoogleApiClient client, int min, int max)
		{
			return screen("SELECT_OPPONENTS").putExtra("min", min).putExtra("max", max);
		}

		public static void create(GoogleApiClient client, RoomConfig config) { answer(client, config, true); }

		public static void join(GoogleApiClient client, RoomConfig config) { answer(client, config, false); }

		static void answer(final GoogleApiClient client, final RoomConfig config, final boolean created)
		{
			final String me = Players.getCurrentPlayerId(client);
			final ArrayList<Participant> people = new ArrayList<Participant>();
			if (me != null) people.add(new Participant(me, Participant.STATUS_JOINED));
			for (String id : config.invitees) people.add(new Participant(id, Participant.STATUS_INVITED));
			final String roomId = "room-" + (created ? me : config.invitationId);
			post(new Runnable()
			{
				public void run()
				{
					int status = me == null ? CommonStatusCodes.SIGN_IN_REQUIRED : GamesStatusCodes.STATUS_OK;
					Room room = me == null ? null : new Room(roomId, people);
					if (room != null)
					{
						newestRoom = room;
						newestConfig = config;
					}
					if (created) config.listener.onRoomCreated(status, room);
					else config.listener.onJoinedRoom(status, room);
				}
			});
		}

		public static void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId)
		{
			post(new Runnable()
			{
				public void run() { listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId); }
			});
		}

		/** Another player joins the newest room: onConnectedToRoom, onPeersConnected, then onRoomConnected. */
		public static void opponentJoins(final String id)
		{
			ArrayList<Participant> people = others(id);
			people.add(new Participant(id, Participant.STATUS_JOINED));
			final Room room = newestRoom = new Room(newestRoom.getRoomId(), people);
			final RoomConfig config = newestConfig;
			post(new Runnable()
			{
				public void run()
				{
					config.statusListener.onConnectedToRoom(room);
					config.statusListener.onPeersConnected(room, Arrays.asList(id));
					config.listener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
				}
			});
		}

		/** A player who joined the newest room sends it text. */
		public static void opponentSends(String id, String text)
		{
			if (newest().getParticipantId(id) == null) throw new IllegalStateException(id + " is not in the room");
			final RoomConfig config = newestConfig;
			final RealTimeMessage message = new RealTimeMessage(text.getBytes(StandardCharsets.UTF_8));
			post(new Runnable()
			{
				public void run() { config.messageListener.onRealTimeMessageReceived(message); }
			});
		}

		/** A player leaves the newest room: onPeerLeft. */
		public static void opponentLeaves(final String id)
		{
			final Room room = newestRoom = new Room(newestRoom.getRoomId(), others(id));
			final RoomConfig config = newestConfig;
			post(new Runnable()
			{
				public void run() { config.statusListener.onPeerLeft(room, Arrays.asList(id)); }
			});
		}

		static Room newest()
		{
			if (newestRoom == null) throw new IllegalStateException("no room");
			return newestRoom;
		}

		/** The newest room's participants but id. */
		static ArrayList<Participant> others(String id)
		{
			ArrayList<Participant> people = new ArrayList<Participant>();
			for (Participant p : newest().getParticipants()) if (!p.getParticipantId().equals(id)) people.add(p);
			return people;
		}

		public static int sendReliableMessage(GoogleApiClient client, Object callback, byte[] data, String roomId, String to)
		{
			client.record.add("send " + to + " " + new String(data));
			return client.record.size();
		}

		public static int sendUnreliableMessage(GoogleApiClient client, byte[] data, String roomId, String to)
		{
			client.record.add("send unreliable " + to + " " + new String(data));
			return client.record.size();
		}
	}
}
