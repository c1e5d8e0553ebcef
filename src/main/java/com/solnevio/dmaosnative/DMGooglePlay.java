/*
 * Connects the game layer to a real-time multiplayer room and reports room events back as JSON
 * messages through AosNative. Commands such as GameStart, SendInvate, ShowInviteBox, SendP2P,
 * StartMatch and GameExit arrive as JSONObject calls. The room callbacks then update the state
 * these methods share: mRoomId, mMyId, mParticipants, isLeftRoom and isMatch. Most room events are
 * reported with the player list that MakeRoomMethod builds. The invite and inbox screens return
 * their results through onActivityResult, which routes by request code. Sending only works after
 * updateRoom has filled mParticipants and while isLeftRoom is false.
 */
package com.solnevio.dmaosnative;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DMGooglePlay
		extends DMBaseClass
		implements RoomUpdateListener, RealTimeMessageReceivedListener,
		RoomStatusUpdateListener, OnInvitationReceivedListener, OnTurnBasedMatchUpdateReceivedListener{
	
	/**
	 * Request codes for the two screens launched here; onActivityResult uses them to pick the
	 * matching result handler.
	 */
	final static int RC_SELECT_PLAYERS = 10011;
	final static int RC_INVITATION_INBOX = 10012;
	/**
	 * The local player's participant ID in the room, set in onConnectedToRoom. It is used to skip
	 * self when sending and to find myIndex.
	 */
	String mMyId;
	/**
	 * While true, sends and received messages are dropped. It is set on leaving or on a room
	 * failure and cleared when a new game or invite starts.
	 */
	boolean isLeftRoom=false;
	String mRoomId = null;
	ArrayList<Participant> mParticipants = null;
	/**
	 * Set by StartMatch. Once it is true, a lost peer ends the game through GameExit instead of
	 * only being logged.
	 */
	boolean isMatch=false;
	
	public DMGooglePlay(AosNative context){
		InitMethods(context);
	}
	//GameStart Method
	public void GameStart(JSONObject json)
	{
		isLeftRoom=false;
		isMatch=false;
		// Both values arrive as strings and are parsed, so a missing or non-numeric value throws
		// NumberFormatException out of this method.
		long exclusiveMask = Long.parseLong((String)json.get("exclusiveMask"));
		int variant = Integer.parseInt((String)json.get("variant"));

		AosNative.SendLogMessage("GameStart:" + exclusiveMask+":variant:"+variant);

		// Auto-match criteria for exactly one opponent (minimum 1, maximum 1), filtered by the
		// exclusive mask.
		Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, exclusiveMask);

		RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
		rtmConfigBuilder.setMessageReceivedListener(this);
		rtmConfigBuilder.setRoomStatusUpdateListener(this);
		rtmConfigBuilder.setAutoMatchCriteria(am);

		// A variant of 0 or below leaves the variant unset on the room config.
		if ( variant > 0 ){
			rtmConfigBuilder.setVariant(variant);
		}

		// Room creation is asynchronous; onRoomCreated records the room ID and reports the
		// outcome.
		Games.RealTimeMultiplayer.create(act.mGoogleApiClient, rtmConfigBuilder.build());

	}
	//GameExit Method
	public void GameExit(JSONObject json)
	{
		// With no room or after leaving, there is nothing to leave, so onLeftRoom is reported at
		// once. Otherwise the report comes later from the onLeftRoom callback.
		if ( mRoomId == null || isLeftRoom==true ){
			AosNative.SendMessage(MakeRoomMethod("onLeftRoom"));
		}else{
			Games.RealTimeMultiplayer.leave(act.mGoogleApiClient, this, mRoomId);
		}
		// The flags are set before the leave completes, so sending and receiving stop immediately.
		isLeftRoom=true;
		isMatch=false;
	}
	//SendP2P Method
	public void SendP2P(JSONObject json){
		try{
			if ( isLeftRoom == false ){
				AosNative.SendLogMessage("SendP2P Start");
				// The payload string is sent as UTF-8 bytes; onRealTimeMessageReceived decodes it
				// with the same charset.
				byte[] json2bytes=((String)json.get("p2p")).getBytes("UTF-8");
				// Each participant other than self gets the message only if its status is joined;
				// the others are logged and skipped.
				for ( Participant p : mParticipants ){
					if ( p != null && !p.getParticipantId().equals(mMyId) ){
	                    if ( p.getStatus() != Participant.STATUS_JOINED ){
	                    	AosNative.SendLogMessage( "SendP2P !Joined:"+p.getParticipantId());
	                        continue;
	                    }
						AosNative.SendLogMessage( "SendP2P:"+p.getParticipantId());
						// The null callback means no delivery confirmation is reported back.
						Games.RealTimeMultiplayer.sendReliableMessage(act.mGoogleApiClient,
								null,
								json2bytes,
								mRoomId,
								p.getParticipantId());
					}
				}
			}
		}catch(Exception e){
			AosNative.SendErrorMessage("SendP2P:"+e.toString());
		}
	}
	//SendUnreP2P Method
	public void SendUnreP2P(JSONObject json){
		try{
			if ( isLeftRoom == false ){
				// Unlike SendP2P, p2p here must be a JSON object, which is serialized to text. A
				// missing value throws and is reported by the catch block.
				JSONObject jsonData=(JSONObject)json.get("p2p");
				if ( jsonData == null ){
					throw new Exception("jsonData==null");
				}
				byte[] json2bytes=jsonData.toString().getBytes("UTF-8");
				for ( Participant p : mParticipants ){
					if ( p != null && !p.getParticipantId().equals(mMyId) ){
	                    if ( p.getStatus() != Participant.STATUS_JOINED ){
	                    	AosNative.SendLogMessage( "SendP2P !Joined:"+p.getParticipantId());
	                        continue;
	                    }
						// Unreliable messages go to the same filtered set of participants as in
						// SendP2P.
						Games.RealTimeMultiplayer.sendUnreliableMessage(act.mGoogleApiClient,
								json2bytes,
								mRoomId,
								p.getParticipantId());
					}
				}
			}
		}catch(Exception e){
			AosNative.SendErrorMessage("SendP2P:"+e.toString());
		}
	}
	//SendInvate Method
	public void SendInvate(JSONObject json)
	{
		// The opponent picker allows exactly one opponent.
		Intent inviteIntent=Games.RealTimeMultiplayer.getSelectOpponentsIntent(act.mGoogleApiClient,1,1);
		act.startActivityForResult(inviteIntent,RC_SELECT_PLAYERS);
	}
	//SendInvateResult
	public void SendInvateResult(int request,int response,final Intent data)
	{
		// The reply starts from the method skeleton built by AosNative.MakeMethod and gains an
		// isSendInvate flag.
		JSONObject send = (JSONObject)JSONValue.parse(AosNative.MakeMethod("SendInvate"));
		if ( response != Activity.RESULT_OK ) {
			send.put("isSendInvate",false);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			isLeftRoom=false;
			send.put("isSendInvate",true);
			// get the invitee list
			final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
			// Auto-match slots are added only when the picker asked for at least one. With a
			// minimum of 0, only the chosen invitees are invited.
			int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
			Bundle autoMatchCriteria = null;
			if (minAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
						minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			} else {
				autoMatchCriteria = null;
			}
			// This config has no variant or exclusive mask, unlike GameStart.
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			roomConfigBuilder.addPlayersToInvite(invitees);
			if (autoMatchCriteria != null) {
				roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			}
			RoomConfig roomConfig = roomConfigBuilder.build();
			Games.RealTimeMultiplayer.create(act.mGoogleApiClient, roomConfig);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AosNative.SendMessage(send.toString());


	}
	//ShowInviteBox
	public void ShowInviteBox(JSONObject data)
	{
		Intent intent=Games.Invitations.getInvitationInboxIntent(act.mGoogleApiClient);
		act.startActivityForResult(intent,RC_INVITATION_INBOX);
	}
	//ShowInviteBoxResult
	public void ShowInviteBoxResult(int request,int response,final Intent data)
	{
		JSONObject send = (JSONObject)JSONValue.parse(AosNative.MakeMethod("ShowInviteBox"));
		if (response != Activity.RESULT_OK) {
			send.put("isJoin",false);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			isLeftRoom=false;
			send.put("isJoin",true);
			// The invitation chosen in the inbox is carried in the result extras and accepted by
			// joining with its ID. onJoinedRoom and onRoomConnected report the outcome.
			Bundle extras = data.getExtras();
			Invitation inv = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
			RoomConfig roomConfig = makeBasicRoomConfigBuilder()
					.setInvitationIdToAccept(inv.getInvitationId())
					.build();
			Games.RealTimeMultiplayer.join(act.mGoogleApiClient, roomConfig);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		AosNative.SendMessage(send.toString());
	}
	/**
	 * Registers this object for room updates, messages and status changes; both invite flows start
	 * from it.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		return RoomConfig.builder(this)
				.setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);
	}
	//ActivityResult(RequestCode,ResultCode,Intent)
	@Override
	public void onActivityResult(int request,int response,final Intent data) {
		// Two separate checks, so any other request code is ignored.
		if ( request == RC_INVITATION_INBOX ){
			ShowInviteBoxResult(request, response, data);
		}
		if ( request == RC_SELECT_PLAYERS ){
			SendInvateResult(request, response, data);
		}
	}
	//RoomUpdateListener RealTimeMessageReceivedListener RoomStatusUpdateListener
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		try{
			Log.d("FB2NATIVE",  "onRealTimeMessageReceived isLeftRoom:"+isLeftRoom );
			if ( isLeftRoom == false ){
				// The decoded text is forwarded as a RecvP2P message. Messages that arrive after
				// leaving are dropped.
				String str = new String(rtm.getMessageData(),"UTF-8");
				Log.d("FB2NATIVE", "Recv:"+str);
				JSONObject json=new JSONObject();
				json.put("method", "RecvP2P");
				json.put("p2p", str);
				AosNative.SendMessage(json);
			}
		}catch(Exception e){
			AosNative.SendErrorMessage("onRealTimeMessageReceived:"+e.toString());
		}
	}
	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match) {

	}
	@Override
	public void onTurnBasedMatchRemoved(String matchId) {

	}
	@Override
	public void onInvitationReceived(Invitation inv) {
		AosNative.SendLogMessage("onInvitationReceived:" + inv.getInvitationId());
	}
	@Override
	public void onInvitationRemoved(String invitationId) {
		AosNative.SendLogMessage("onInvitationRemoved:" + invitationId);
	}
	//Builds a room message with the player list and own index
	JSONObject MakeRoomMethod(String method){
		JSONObject json = (JSONObject)JSONValue.parse(AosNative.MakeMethod(method));
		if ( mParticipants!=null && mParticipants.size()>0 ){
			int myIndex=0,roomIndex=0;
			JSONArray array=new JSONArray();
			for ( Participant p : mParticipants ){
				if ( p!=null ){
					if ( p.getParticipantId().equals(mMyId) ){
						myIndex=roomIndex;
					}
					roomIndex++;
					array.add(p.getParticipantId());
				}
			}
			json.put("myIndex", myIndex);
			json.put("playerList", array);
		}
		return json;
	}
	//onLeftRoom
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.d("DMGP","onLeftRoom");
		// mParticipants is kept, so the report still lists the last known players.
		mRoomId = null;
		isLeftRoom=true;
		isMatch=false;
		AosNative.SendMessage(MakeRoomMethod("onLeftRoom"));
	}
	
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		// A non-OK status or a null room is reported as onGPGFailed.
		if ( statusCode == GamesStatusCodes.STATUS_OK && room!=null ){
			mRoomId = room.getRoomId();
			updateRoom(room);

			AosNative.SendMessage(MakeRoomMethod("onJoinedRoom"));
		}else{
			SendGPGFailed();
		}
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		if ( statusCode == GamesStatusCodes.STATUS_OK && room!=null ){
			mRoomId = room.getRoomId();
			updateRoom(room);

			AosNative.SendMessage(MakeRoomMethod("onRoomConnected"));
		}else{
			SendGPGFailed();
		}
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		if ( statusCode == GamesStatusCodes.STATUS_OK && room!=null ){
			mRoomId = room.getRoomId();
			updateRoom(room);
			
			AosNative.SendMessage(MakeRoomMethod("onRoomCreated"));
		}else{
			SendGPGFailed();
		}
	}
	//onGPGFailed
	void SendGPGFailed(){
		// The room is marked as left, so a later GameExit reports onLeftRoom directly without
		// calling leave.
		isLeftRoom=true;
		mRoomId = null;
		AosNative.SendMessage(MakeRoomMethod("onGPGFailed"));
	}
	
	@Override
	public void onConnectedToRoom(Room room) {
		mRoomId = room.getRoomId();
		// Converts the signed-in player's ID into this room's participant ID, which the send loops
		// and MakeRoomMethod compare against.
		mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(act.mGoogleApiClient));

		updateRoom(room);

		AosNative.SendLogMessage("onConnectedToRoom:" + room.getRoomId());
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		AosNative.SendLogMessage("onDisconnectedFromRoom:" + room.getRoomId());
	}

	@Override
	public void onP2PConnected(String participantId) {
		// Reports the whole current player list, not just the participant that connected.
		AosNative.SendMessage(MakeRoomMethod("onJoinPlayer"));
	}

	@Override
	public void onP2PDisconnected(String participantId) {
		// During a match, losing a peer ends the game; before a match, it is only logged.
		if ( isMatch == true ){
			GameExit(null);
		}else{
			AosNative.SendLogMessage("onP2PDisconnected:" + participantId);
		}
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		updateRoom(room);

		AosNative.SendLogMessage("onPeerDeclined:" + participantIds.get(0));

	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		updateRoom(room);
		AosNative.SendLogMessage("onPeerInvitedToRoom:" + participantIds.get(0));
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		updateRoom(room);
		AosNative.SendLogMessage("onPeerJoined:" + participantIds.get(0));
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		Log.d("DMGP","onPeerLeft");	
		// During a match, the participant list is not refreshed before the onPeerLeft report, so
		// the report may still list the departed peer.
		if ( isMatch == true ){
			GameExit(null);
		}else{
			updateRoom(room);
		}
		AosNative.SendMessage(MakeRoomMethod("onPeerLeft"));
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {
		updateRoom(room);
		AosNative.SendMessage(MakeRoomMethod("onPeersConnected"));
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {
		updateRoom(room);
		AosNative.SendLogMessage("onPeersDisconnected:" + participantIds.get(0));
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		updateRoom(room);
		AosNative.SendLogMessage("onRoomAutoMatching:" + room.getRoomId());
	}

	@Override
	public void onRoomConnecting(Room room) {
		updateRoom(room);
		AosNative.SendLogMessage("onRoomConnecting:" + room.getRoomId());
	}
	//RoomUpdateListener RealTimeMessageReceivedListener RoomStatusUpdateListener Ends
	
	//StartMatch
	public void StartMatch(JSONObject json){
		// Only sets the flag that makes peer loss end the game.
		isMatch=true;
	}
	//updateRoom
	void updateRoom(Room room) {
		// A null room keeps the previous participant list.
		if (room != null) {
			mParticipants = room.getParticipants();
		}
	}
}
