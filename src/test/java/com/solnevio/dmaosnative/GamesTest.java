/*
 * Drives the AosNative activity under Robolectric the way Unity does: each request is a JSON
 * string passed to RecvMessage, and each Android screen the plug-in opens is answered through
 * receiveResult. Replies are read back with UnityLog.reply, which runs the main looper first, so
 * work the plug-in posts there is finished before the check. Where Play services would call the
 * plug-in directly, the tests fetch the DMGooglePlus or DMGooglePlay object from the activity's
 * private helpers map and call its callbacks themselves. Several tests compare the count of
 * UnityLog.all() before and after a step, to prove how many messages that step sent.
 */
package com.solnevio.dmaosnative;

import static com.solnevio.dmaosnative.UnityLog.reply;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.plus.model.people.Person;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in (DMGooglePlus) and real-time rooms (DMGooglePlay), called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest
{
	/**
	 * The activity under test, built afresh before each test.
	 */
	AosNative act;

	@Before
	public void setUp()
	{
		// GoogleApiClient.player and DMGooglePlus.reconnectRequired are static, so they are reset
		// here to keep one test's sign-in or reconnect flag out of the next.
		GoogleApiClient.player = null;
		DMGooglePlus.reconnectRequired = false;
		// setup() runs the activity through its create, start and resume steps before
		// DMSetAppActive makes the helpers.
		act = Robolectric.buildActivity(AosNative.class).setup().get();
		act.DMSetAppActive("1");
	}

	void send(String request)
	{
		// Turning every single quote into a double quote lets requests be written without escapes,
		// but a value that holds an apostrophe would be changed as well.
		act.RecvMessage(request.replace('\'', '"'));
	}

	Object helper(String name) throws Exception
	{
		// The helpers map is private, so it is read by reflection; its keys are the same class
		// names that requests give in 'class'.
		Field f = AosNative.class.getDeclaredField("helpers");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(act)).get(name);
	}

	/** Signs a player in and connects as Unity does. */
	void connect()
	{
		// With a player set, Connect succeeds, and the onConnected reply carries that player's id.
		GoogleApiClient.player = new Person("p1", "Ann", "https://img.example/p1.png");
		send("{'class':'DMGooglePlus','method':'Connect'}");
		assertEquals("p1", reply("onConnected").get("id"));
	}

	static Room room(String... idStatus)
	{
		ArrayList<Participant> list = new ArrayList<Participant>();
		// The first character gives the status ('+' is joined, anything else is invited) and the
		// rest is the id, so "-p3" is p3, invited.
		for (String s : idStatus) list.add(new Participant(s.substring(1), s.charAt(0) == '+' ? Participant.STATUS_JOINED : Participant.STATUS_INVITED));
		return new Room("r1", list);
	}

	/**
	 * Calling DMSetAppActive a second time, after setUp's call, must keep the same helper objects
	 * rather than replace them.
	 */
	@Test
	public void setAppActiveMakesTheHelpersOnce() throws Exception
	{
		Object play = helper("DMGooglePlay");
		assertNotNull(play);
		act.DMSetAppActive("1");
		assertSame(play, helper("DMGooglePlay"));
	}

	@Test
	public void connectWithoutPlayerStartsSignInWhoseResultReconnects() throws Exception
	{
		// No player is set, so building the service at once replies onConnectionFailed.
		act.BuildGooglePlayService("1");
		assertNotNull(reply("onConnectionFailed"));
		send("{'class':'DMGooglePlus','method':'Connect'}");
		// The looper is idled so that a sign-in start posted to the main thread has run before the
		// test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(GoogleApiClient.ACTION_SIGN_IN, signIn.intent.getAction());
		assertEquals(1, signIn.requestCode);
		assertNull(reply("onConnected"));
		// A cancelled sign-in must add exactly one message, an onConnectionFailed.
		int cancelled = UnityLog.all().size();
		shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertEquals(cancelled + 1, UnityLog.all().size());
		assertTrue(UnityLog.last("").contains("onConnectionFailed"));

		// The same sign-in intent answered with RESULT_OK, now that a player exists, reconnects
		// and reports the player's id, name and image.
		GoogleApiClient.player = new Person("p1", "Ann", "https://img.example/p1.png");
		shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		JSONObject r = reply("onConnected");
		assertEquals("p1", r.get("id"));
		assertEquals("Ann", r.get("name"));
		assertEquals("https://img.example/p1.png", r.get("imageUrl"));

		// a suspension reconnects; a failure without resolution is reported with an error dialog
		DMGooglePlus plus = (DMGooglePlus) helper("DMGooglePlus");
		// The client is disconnected first, so that isConnecting below can only be true because
		// the suspension started a reconnect.
		act.mGoogleApiClient.disconnect();
		int n = UnityLog.all().size();
		// Cause 2 gives two messages: an onLog naming the cause, then onConnected once the
		// reconnect finishes.
		plus.onConnectionSuspended(2);
		assertTrue(act.mGoogleApiClient.isConnecting());
		assertEquals("onConnectionSuspended-2", reply("onLog").get("message"));
		assertEquals("p1", reply("onConnected").get("id"));
		assertEquals(n + 2, UnityLog.all().size());
		// Error code 7 with no resolution adds one message, onConnectionFailed, and also shows an
		// error dialog.
		plus.onConnectionFailed(new ConnectionResult(7, null));
		assertEquals(n + 3, UnityLog.all().size());
		assertNotNull(reply("onConnectionFailed"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void connectCheckDisconnectAndSetAppInactive()
	{
		connect();
		send("{'class':'DMGooglePlus','method':'ShowAchive'}");
		ShadowActivity.IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
		assertTrue(screen.intent.getAction().endsWith("ACHIEVEMENTS"));
		// RESULT_RECONNECT_REQUIRED from the achievements screen makes the next ConnectCheck
		// answer false; the check after that answers true, so the flag lasts for only one check.
		shadowOf(act).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		send("{'class':'DMGooglePlus','method':'ConnectCheck'}");
		assertEquals(false, reply("onConnectCheck").get("isConnected"));
		send("{'class':'DMGooglePlus','method':'ConnectCheck'}");
		assertEquals(true, reply("onConnectCheck").get("isConnected"));

		// DMSetAppInactive(false) leaves the client connected, while DMSetAppInactive(true)
		// disconnects it.
		act.DMSetAppInactive(false);
		assertTrue(act.mGoogleApiClient.isConnected());
		act.DMSetAppInactive(true);
		assertFalse(act.mGoogleApiClient.isConnected());

		connect();
		// Disconnect also clears the static player, so ConnectCheck reports false afterwards.
		send("{'class':'DMGooglePlus','method':'Disconnect'}");
		send("{'class':'DMGooglePlus','method':'ConnectCheck'}");
		assertEquals(false, reply("onConnectCheck").get("isConnected"));
		assertNull(GoogleApiClient.player);
	}

	@Test
	public void achievementsAndLeaderboards()
	{
		connect();
		send("{'class':'DMGooglePlus','method':'UnlockAchive','achiveId':'a1'}");
		send("{'class':'DMGooglePlus','method':'ShowLeaderboards'}");
		assertTrue(shadowOf(act).getNextStartedActivityForResult().intent.getAction().endsWith("LEADERBOARDS"));
		send("{'class':'DMGooglePlus','method':'SetLeaderboards','key':'b1','score':'120'}");
		// A score that is not a number is dropped without any onErrorLog, so the record holds only
		// the unlock and the score of 120, in that order.
		send("{'class':'DMGooglePlus','method':'SetLeaderboards','key':'b1','score':'lots'}");
		assertEquals(Arrays.asList("unlock a1", "score b1 120"), act.mGoogleApiClient.record);
		assertNull(reply("onErrorLog"));
	}

	@Test
	public void gameStartRoomsAndMessages() throws Exception
	{
		act.BuildGooglePlayService("1");
		// GameStart before any sign-in fails with onGPGFailed rather than creating a room.
		send("{'class':'DMGooglePlay','method':'GameStart','exclusiveMask':'0','variant':'1'}");
		assertNotNull(reply("onGPGFailed"));

		connect();
		send("{'class':'DMGooglePlay','method':'GameStart','exclusiveMask':'3','variant':'2'}");
		JSONObject created = reply("onRoomCreated");
		assertEquals("[\"p1\"]", created.get("playerList").toString());
		// json-simple parses JSON integers as Long, so the index is compared as 0L.
		assertEquals(0L, created.get("myIndex"));

		DMGooglePlay play = (DMGooglePlay) helper("DMGooglePlay");
		// Participants come in the order p2, p1, p3, with p3 only invited. The player list keeps
		// that order and includes p3, and myIndex is 1 because p1 is second.
		Room room = room("+p2", "+p1", "-p3");
		play.onConnectedToRoom(room);
		play.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
		JSONObject connected = reply("onRoomConnected");
		assertEquals("[\"p2\",\"p1\",\"p3\"]", connected.get("playerList").toString());
		assertEquals(1L, connected.get("myIndex"));
		play.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
		assertEquals(1L, reply("onJoinedRoom").get("myIndex"));
		play.onP2PConnected("p2");
		assertNotNull(reply("onJoinPlayer"));

		// Reliable sends go only to joined peers other than self, which here is p2 alone. The
		// invited p3 is skipped and logged as "SendP2P !Joined:p3".
		send("{'class':'DMGooglePlay','method':'SendP2P','p2p':'hi'}");
		// An object payload is sent as its JSON text, {"n":1}.
		send("{'class':'DMGooglePlay','method':'SendUnreP2P','p2p':{'n':1}}");
		assertEquals(Arrays.asList("send p2 hi", "send unreliable p2 {\"n\":1}"), act.mGoogleApiClient.record);
		assertEquals("SendP2P !Joined:p3", reply("onLog").get("message"));
		// With no p2p field the send fails and reports the exception through onErrorLog.
		send("{'class':'DMGooglePlay','method':'SendUnreP2P'}");
		assertEquals("SendP2P:java.lang.Exception: jsonData==null", reply("onErrorLog").get("message"));
		play.onRealTimeMessageReceived(new RealTimeMessage("yo".getBytes("UTF-8")));
		assertEquals("yo", reply("RecvP2P").get("p2p"));

		// After a failed onRoomConnected (status 7), sending and receiving are both ignored: the
		// record stays at two entries and the last RecvP2P is still "yo".
		play.onRoomConnected(7, null);
		assertNotNull(reply("onGPGFailed"));
		send("{'class':'DMGooglePlay','method':'SendP2P','p2p':'late'}");
		play.onRealTimeMessageReceived(new RealTimeMessage("late".getBytes("UTF-8")));
		assertEquals(2, act.mGoogleApiClient.record.size());
		assertEquals("yo", reply("RecvP2P").get("p2p"));
	}

	@Test
	public void gameExitAndPeerLeavingDuringMatchReplyOnLeftRoom() throws Exception
	{
		connect();
		DMGooglePlay play = (DMGooglePlay) helper("DMGooglePlay");
		send("{'class':'DMGooglePlay','method':'GameStart','exclusiveMask':'0','variant':'0'}");
		assertNotNull(reply("onRoomCreated"));
		play.onConnectedToRoom(room("+p1", "+p2"));
		// A peer leaving before StartMatch sends onPeerLeft with the remaining players and no
		// onLeftRoom.
		play.onPeerLeft(room("+p1"), Arrays.asList("p2"));
		assertEquals("[\"p1\"]", reply("onPeerLeft").get("playerList").toString());
		assertNull(reply("onLeftRoom"));

		send("{'class':'DMGooglePlay','method':'StartMatch'}");
		// Once the match has started, a peer leaving ends the game: onLeftRoom is sent and mRoomId
		// is cleared.
		play.onPeerLeft(room("+p1"), Arrays.asList("p1"));
		assertNotNull(reply("onLeftRoom"));
		assertNull(play.mRoomId);

		send("{'class':'DMGooglePlay','method':'GameStart','exclusiveMask':'0','variant':'0'}");
		shadowOf(Looper.getMainLooper()).idle();
		int n = UnityLog.all().size();
		// GameExit sends nothing right away, since the count is unchanged; its onLeftRoom appears
		// only after reply runs the looper.
		send("{'class':'DMGooglePlay','method':'GameExit'}");
		assertEquals(n, UnityLog.all().size());
		assertEquals("[\"p1\"]", reply("onLeftRoom").get("playerList").toString());
		assertEquals(n + 1, UnityLog.all().size());
		// With no room left, a second GameExit adds one message at once, without the looper being
		// run.
		send("{'class':'DMGooglePlay','method':'GameExit'}");
		assertEquals(n + 2, UnityLog.all().size());
	}

	@Test
	public void inviteAndInboxResultsCreateOrJoinRooms()
	{
		connect();
		send("{'class':'DMGooglePlay','method':'SendInvate'}");
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		// The player picker is opened with RC_SELECT_PLAYERS. A cancelled answer reports
		// isSendInvate false, and an answer naming p9 creates a room listing p1 and then p9.
		assertEquals(DMGooglePlay.RC_SELECT_PLAYERS, pick.requestCode);
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(false, reply("SendInvate").get("isSendInvate"));
		ArrayList<String> invitees = new ArrayList<String>(Arrays.asList("p9"));
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, invitees));
		assertEquals(true, reply("SendInvate").get("isSendInvate"));
		assertEquals("[\"p1\",\"p9\"]", reply("onRoomCreated").get("playerList").toString());

		send("{'class':'DMGooglePlay','method':'ShowInviteBox'}");
		ShadowActivity.IntentForResult inbox = shadowOf(act).getNextStartedActivityForResult();
		// The inbox is opened with RC_INVITATION_INBOX. Cancelling reports isJoin false, while
		// choosing an invitation joins a room whose list holds only p1.
		assertEquals(DMGooglePlay.RC_INVITATION_INBOX, inbox.requestCode);
		shadowOf(act).receiveResult(inbox.intent, Activity.RESULT_CANCELED, null);
		assertEquals(false, reply("ShowInviteBox").get("isJoin"));
		shadowOf(act).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv7")));
		assertEquals(true, reply("ShowInviteBox").get("isJoin"));
		assertEquals("[\"p1\"]", reply("onJoinedRoom").get("playerList").toString());
	}
}
