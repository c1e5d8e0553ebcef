/*
 * Exposes a chat client as static methods that forward to one JiverClient held by a singleton, so
 * init must run before any other public static method except IGAWInit. Calls such as login and
 * join only record credentials or a channel URL and raise flags. connect and the messaging calls
 * consume those flags: they perform a guest login and a channel join through APIClient before the
 * real request, then call themselves again from the callback. Once ready, connect opens a WSClient
 * that sends a login, plus a join when a channel is set, on every open, and schedules a reconnect
 * with a growing delay on error. Incoming frames are parsed in messageReceived into model objects
 * and posted on the main looper to the JiverEventHandler or JiverNotificationHandler, while read
 * and typing-start requests are buffered as flags and flushed by a repeating timer; the Unity
 * helpers forward the same events to a named Unity object as JSON strings.
 */
package com.dortarel.jia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileInfo;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Mention;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessageModel;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dortarel.jia.shadow.com.igaworks.adbrixextension.AdInfoListener;
import com.dortarel.jia.shadow.com.igaworks.adbrixextension.AdbrixParameter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Only static methods are public; the constructor is protected and the instance is reached through
 * getInstance, so callers work with the static API rather than a Jiver object.
 */
public class Jiver {

    /**
     * Receives the app id read from manifest meta-data and a user id chosen by IGAWInit: the value
     * from AdbrixParameter.getUserId, else the device id from getAdInfo, else the locally hashed
     * device id. It is not called when the manifest lookup fails.
     */
    public interface IGAWInitListener {
        void initialized(String appId, String userId);
    }

    /**
     * Gates every System.out trace in this class, including the raw text of each incoming
     * websocket frame printed by messageReceived; it is public and mutable, so it can be switched
     * at any time.
     */
    public static boolean DEBUG = false;
    /**
     * Chooses the debug hosts over the production ones; the API host is read once when JiverClient
     * is constructed and the websocket host on each startWSClient, so the two are picked at
     * different times.
     */
    private static boolean DEBUG_HOST = false;
    /**
     * Printed by init when DEBUG is on.
     */
    public static String VERSION = "1.1.24";

    /**
     * Both production hosts are read once from system properties when the class is initialized,
     * falling back to the built-in values, so a property set after Jiver is first loaded has no
     * effect.
     */
    private static String WS_HOST  = System.getProperty("jiver.ws_host", "wss://ws.jiver.co:9010");
    private static String API_HOST = System.getProperty("jiver.api_host", "https://api.jiver.co");

    /**
     * Used only while DEBUG_HOST is true.
     */
    private static String DEBUG_WS_HOST  = "ws://192.168.0.5:9000";
    private static String DEBUG_API_HOST = "http://192.168.0.5:8000/api";

    /**
     * Both are written only by IGAWInit. Without it sDeviceId stays empty and that empty value is
     * what login passes on as the device id; a failed hash in generateDeviceUUID stores null here
     * instead.
     */
    private static Context sApplicationContext;
    private static String sDeviceId = "";

    /**
     * Created once in the constructor and never reassigned; every public static method reaches the
     * session state through it.
     */
    private JiverClient mJiverClient;

    /**
     * Tells the caller of messageReceived which event it posted. None means nothing reached the
     * event handler, which covers unknown commands, models that failed to build, an absent
     * handler, and MCUP or MTIO frames that go to the notification handler instead.
     */
    public enum JiverDataType {
        None,
        Join,
        Message,
        SystemMessage,
        BroadcastMessage,
        FileLink,
        ReadStatus,
        StartTyping,
        EndTyping;
    }

    /**
     * Prints to stderr and throws RuntimeException while sInstance is null, so every static method
     * that uses it fails until init has run; it never creates the instance itself because only
     * init has an app id to give.
     */
    private static Jiver getInstance() {
        if (null == sInstance) {
            System.err.println("Jiver instance hasn't been initialized. Try Jiver.init().");
            throw new RuntimeException("Jiver instance hasn't been initialized.");
        }

        return sInstance;
    }

    /**
     * Concatenates Build.SERIAL with the ANDROID_ID setting, hashes the UTF-8 bytes with SHA-1 and
     * hex-encodes them, so the result is 40 uppercase hex characters for the 20-byte digest. Any
     * exception during hashing prints its trace and returns null instead.
     */
    private static String generateDeviceUUID(Context context) {
        String uuid = Build.SERIAL + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The empty initial value only satisfies definite assignment; the catch returns, so the
        // loop below always runs over the real digest.
        byte[] digest = new byte[0];
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            digest = sha1.digest(uuid.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            // %02X on a Byte formats its unsigned value padded to two digits, so a byte of -1
            // yields FF and a byte of 10 yields 0A, keeping every byte exactly two characters
            // wide.
            hexString.append(String.format("%02X", aDigest));
        }

        return hexString.toString();
    }

    /**
     * Set once by init and never cleared; IGAWInit does not touch it.
     */
    private static Jiver sInstance = null;

    /**
     * Fills sApplicationContext and sDeviceId, reads the app id string from the application
     * meta-data, then hands the app id and a user id to the listener. It calls neither init nor
     * login itself, and a null listener makes the whole lookup silent.
     */
    public static void IGAWInit(final Context context, final IGAWInitListener listener) {
        sApplicationContext = context.getApplicationContext();
        sDeviceId = generateDeviceUUID(sApplicationContext);

        final String appId;
        try {
            ApplicationInfo applicationInfo = context
                    .getApplicationContext()
                    .getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A manifest without any meta-data leaves metaData null, so getString throws inside
            // the try and lands in the same catch, which logs and returns without calling the
            // listener; a bundle that lacks the key instead yields a null appId that is passed on.
            appId = applicationInfo.metaData.getString("igaworks_jiver_app_id");
        }
        catch (Exception e) {
            Log.e("IGAW_JIVER", "Failed to load Jiver App ID from AndroidManifest.xml. " + e.getMessage());
            return;
        }

        // A non-null user id calls the listener synchronously on the calling thread; otherwise the
        // result arrives later through the getAdInfo callback.
        String userId = AdbrixParameter.getUserId(sApplicationContext);
        if (null != userId) {
            if (null != listener) listener.initialized(appId, userId);
        } else {
            AdbrixParameter.getAdInfo(context, new AdInfoListener() {
                @Override
                public void onGetAdInfo(String deviceId, boolean isLAT) {
                    // When no advertising device id is available the hashed device id from
                    // generateDeviceUUID is used, which itself may be null if hashing failed.
                    if (null == deviceId) {
                        deviceId = sDeviceId;
                    }

                    if (null != listener) listener.initialized(appId, deviceId);
                }
            });
        }
    }

    /**
     * Creates the singleton only on the first call; a later call with a different appId is ignored
     * and the first client, with its first app id, stays in use.
     */
    public static void init(String appId) {
        if (DEBUG) System.out.println("JIVER Initializing... " + VERSION);

        if (null == sInstance) {
            sInstance = new Jiver(appId);
        }
    }

    /**
     * Name of the Unity object that connectForUnity and queryChannelListForUnity address; only
     * setUnityResponder sets it, so it has to be set before those helpers deliver results.
     */
    private static String sUnityResponder;

    /**
     * A limit of zero or less skips history and connects with the current wall-clock time in
     * milliseconds. A positive limit first fetches up to that many messages before Long.MAX_VALUE
     * for the current channel URL, replays them to Unity in the order returned, and only then
     * connects from the newest timestamp among them, so live traffic follows the replayed history.
     */
    public static void connectForUnity(int prevMessageLimit) {
        if (prevMessageLimit <= 0) {
            connect(System.currentTimeMillis());
            return;
        }

        // The history comes from the URL recorded by join; the connect that runs in the callback
        // still performs the actual login and join before the socket opens.
        Jiver.queryMessageList(getChannelUrl()).prev(Long.MAX_VALUE, prevMessageLimit, new MessageListQuery.MessageListQueryResult() {
            @Override
            public void onResult(List<MessageModel> messages) {
                // Starts below any real timestamp so the first message sets it. Example:
                // timestamps 100, 250 and 180 in any order leave 250, which connect then sends in
                // the join; an empty result leaves Long.MIN_VALUE and that value is what connect
                // receives.
                long lastTimestamp = Long.MIN_VALUE;

                for (MessageModel msg : messages) {
                    if (msg.getTimestamp() > lastTimestamp) {
                        lastTimestamp = msg.getTimestamp();
                    }

                    // Uses the same Unity method names as the live handler installed by
                    // setUnityResponder, so replayed history and live traffic reach Unity the same
                    // way; MessageModel types other than these four are skipped.
                    if (msg instanceof Message) {
                        UnityPlayer.UnitySendMessage(sUnityResponder, "_OnMessageReceived", msg.toJson());
                    } else if (msg instanceof SystemMessage) {
                        UnityPlayer.UnitySendMessage(sUnityResponder, "_OnSystemMessageReceived", msg.toJson());
                    } else if (msg instanceof BroadcastMessage) {
                        UnityPlayer.UnitySendMessage(sUnityResponder, "_OnBroadcastMessageReceived", msg.toJson());
                    } else if (msg instanceof FileLink) {
                        UnityPlayer.UnitySendMessage(sUnityResponder, "_OnFileReceived", msg.toJson());
                    }
                }

                connect(lastTimestamp);
            }

            // A failed history query does not connect; Unity gets its error code.
            @Override
            public void onError(Exception e) {
                UnityPlayer.UnitySendMessage(sUnityResponder, "_OnError", Integer.toString(((JiverException) e).getCode()));
            }
        });
    }

    /**
     * Installs an event handler that turns each forwarded event into UnitySendMessage with the
     * model's toJson string, or the error code as text. Typing, delivery, all-data counts,
     * all-ended, hidden and all-hidden events are received but dropped here.
     */
    public static void setUnityResponder(final String responder) {
        if (DEBUG) System.out.println("JIVER Unity mode ON with responder '" + responder + "'");

        sUnityResponder = responder;
        // This writes the same field as setEventHandler, so whichever of the two runs last
        // receives all events. The responder name is captured by this handler, while
        // sUnityResponder serves the query helpers.
        getInstance().getClient().setEventHandler(new JiverEventHandler() {
            @Override
            public void onConnect(Channel channel) {
                if (DEBUG) System.out.println(responder + ": OnConnect");
                UnityPlayer.UnitySendMessage(responder, "_OnConnect", channel.toJson());
            }

            @Override
            public void onError(int error) {
                if (DEBUG) System.out.println(responder + ": OnError");
                // Errors reach Unity as the decimal text of the code, the same encoding
                // connectForUnity and queryChannelListForUnity use.
                UnityPlayer.UnitySendMessage(responder, "_OnError", Integer.toString(error));
            }

            @Override
            public void onChannelLeft(Channel channel) {
                if (DEBUG) System.out.println(responder + ": OnChannelLeft");
                UnityPlayer.UnitySendMessage(responder, "_OnChannelLeft", channel.toJson());
            }

            @Override
            public void onMessageReceived(Message message) {
                if (DEBUG) System.out.println(responder + ": OnMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnMessageReceived", message.toJson());
            }

            @Override
            public void onSystemMessageReceived(SystemMessage message) {
                if (DEBUG) System.out.println(responder + ": OnSystemMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnSystemMessageReceived", message.toJson());
            }

            @Override
            public void onBroadcastMessageReceived(BroadcastMessage message) {
                if (DEBUG) System.out.println(responder + ": OnBroadcastMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnBroadcastMessageReceived", message.toJson());
            }

            @Override
            public void onFileReceived(FileLink fileLink) {
                if (DEBUG) System.out.println(responder + ": OnFileReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnFileReceived", fileLink.toJson());
            }

            // Left empty, so the per-frame counts posted from the socket's onMessage never reach
            // Unity.
            @Override
            public void onAllDataReceived(JiverDataType type, int count) {

            }

            @Override
            public void onReadReceived(ReadStatus readStatus) {
                if (DEBUG) System.out.println(responder + ": OnReadReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnReadReceived", readStatus.toJson());
            }

            @Override
            public void onTypeStartReceived(TypeStatus typeStatus) {

            }

            @Override
            public void onTypeEndReceived(TypeStatus typeStatus) {

            }

            // Failed sends reported by cmdMessage are dropped in Unity mode, so Unity gets no
            // signal when a message could not be sent.
            @Override
            public void onMessageDelivery(boolean delivered, String message, String data, String uniqueId) {

            }

            @Override
            public void onMessagingStarted(MessagingChannel messagingChannel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingStarted");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingStarted", messagingChannel.toJson());
            }

            @Override
            public void onMessagingUpdated(MessagingChannel messagingChannel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingUpdated");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingUpdated", messagingChannel.toJson());
            }

            @Override
            public void onMessagingEnded(MessagingChannel messagingChannel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingEnded");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingEnded", messagingChannel.toJson());
            }

            @Override
            public void onAllMessagingEnded() {

            }

            @Override
            public void onMessagingHidden(MessagingChannel messagingChannel) {

            }

            @Override
            public void onAllMessagingHidden() {

            }
        });
    }

    /**
     * All shorter login overloads fill the missing nickname, profile URL or access token with
     * empty strings and delegate to the four-argument form.
     */
    public static void login(String userId) {
        Jiver.login(userId, "", "", "");
    }

    public static void loginWithAccessToken(String userId, String accessToken) {
        Jiver.login(userId, "", "", accessToken);
    }

    public static void login(String userId, String nickname) {
        Jiver.login(userId, nickname, "", "");
    }

    public static void login(String userId, String nickname, String profileUrl) {
        Jiver.login(userId, nickname, profileUrl, "");
    }

    /**
     * Only stores the credentials together with sDeviceId and raises the login flag; the guest
     * login request is made lazily by the next connect or messaging call, and calling this again
     * forces a fresh login even if one already succeeded.
     */
    public static void login(String userId, String nickname, String profileUrl, String accessToken) {
        if (DEBUG) System.out.println("JIVER Login '" + userId + "', '" + nickname + "'");

        getInstance().getClient().setLoginInfo(userId, nickname, profileUrl, accessToken, sDeviceId);
    }

    /**
     * Records the URL and raises the join flag without contacting the server; the channel is
     * joined during the next connect, and a null or empty URL makes that connect clear the current
     * channel instead of joining.
     */
    public static void join(String channelUrl) {
        if (DEBUG) System.out.println("JIVER Join on '" + channelUrl + "'");

        getInstance().getClient().setChannelUrl(channelUrl);
    }


    /**
     * Sends a leave request for the given URL through the API client; it does not touch
     * mChannelUrl, mChannel or the open websocket, so a later reconnect still rejoins the stored
     * channel.
     */
    public static void leave(final String channelUrl) {
        if (DEBUG) System.out.println("JIVER Leave");

        getInstance().getClient().leave(channelUrl);
    }

    public static String getChannelUrl() {
        return getInstance().getClient().getChannelUrl();
    }

    public static String getAppId() {
        return getInstance().getClient().getAppId();
    }

    public static String getUserId() {
        return getInstance().getClient().getUserId();
    }

    public static String getUserName() {
        return getInstance().getClient().getUserName();
    }

    protected Jiver(String appId) {
        mJiverClient = new JiverClient(appId);
    }

    private JiverClient getClient() { return mJiverClient; }

    public static void setEventHandler(JiverEventHandler eventHandler) {
        getInstance().getClient().setEventHandler(eventHandler);
    }

    /**
     * Throws IOException until a connect has completed a channel join; disconnect does not clear
     * mChannel, so the last joined channel is still returned afterwards.
     */
    public static Channel getCurrentChannel() throws IOException {
        return getInstance().getClient().getCurrentChannel();
    }

    /**
     * Long.MAX_VALUE as the start timestamp. A reconnect resumes from the newest ts received.
     */
    public static void connect() {
        if (DEBUG) System.out.println("JIVER Connect");

        getInstance().getClient().connect(Long.MAX_VALUE);
    }

    /**
     * The timestamp ends up in mLastMessageTimestamp and is sent in the join command when the
     * socket opens, after any pending login and join have finished.
     */
    public static void connect(long messageTimestamp) {
        if (DEBUG) System.out.println("JIVER Connect");

        getInstance().getClient().connect(messageTimestamp);
    }

    /**
     * Cancels outstanding API requests, closes the socket, stops any pending reconnect and resets
     * the timestamp and pending read and typing flags. The login key and joined channel are kept,
     * so a later connect goes straight to the socket unless login or join was called again.
     */
    public static void disconnect() {
        if (DEBUG) System.out.println("JIVER Disconnect");

        getInstance().getClient().disconnect();
    }

    /**
     * Only cancels outstanding API requests; unlike disconnect it leaves the socket, reconnect
     * timer and flags untouched.
     */
    public static void cancelAll() {
        if (DEBUG) System.out.println("JIVER CancelAll");

        getInstance().getClient().cancelAll();
    }

    public static void registerNotificationHandler(JiverNotificationHandler jiverNotificationHandler) {
        if (DEBUG) System.out.println("JIVER Register notification handler.");

        getInstance().getClient().registerNotificationHandler(jiverNotificationHandler);
    }

    public static void unregisterNotificationHandler() {
        if (DEBUG) System.out.println("JIVER Unregister notification handler.");

        getInstance().getClient().unregisterNotificationHandler();
    }

    /**
     * Every send and sendWithData overload ends in cmdMessage with empty strings for absent data
     * or unique id and null for absent mentions. Success is not reported here, while a missing
     * channel or socket posts onMessageDelivery with false.
     */
    public static void send(String message) {
        if (DEBUG) System.out.println("JIVER Send '" + message + "'");

        getInstance().getClient().cmdMessage(message, "", "", null);
    }

    public static void send(String message, String uniqueId) {
        if (DEBUG) System.out.println("JIVER Send '" + message + "'");

        getInstance().getClient().cmdMessage(message, "", uniqueId, null);
    }

    public static void send(String message, List<String> mentionUserIds) {
        if (DEBUG) System.out.println("JIVER Send '" + message + "'");

        getInstance().getClient().cmdMessage(message, "", "", mentionUserIds);
    }

    public static void sendWithData(String message, String data) {
        if (DEBUG) System.out.println("JIVER Send with data '" + message + "' " + data.length());

        getInstance().getClient().cmdMessage(message, data, "", null);
    }

    public static void sendWithData(String message, String data, String uniqueId) {
        if (DEBUG) System.out.println("JIVER Send with data '" + message + "' " + data.length());

        getInstance().getClient().cmdMessage(message, data, uniqueId, null);
    }

    public static void send(String message, String data, String uniqueId, List<String> mentionUserIds) {
        if (DEBUG) System.out.println("JIVER Send '" + message + "'");

        getInstance().getClient().cmdMessage(message, data, uniqueId, mentionUserIds);
    }

    /**
     * Only raises a flag; the JiverClient timer sends at most one read command per timeout, so
     * several calls within one period produce a single command stamped with the time it is sent.
     */
    public static void markAsRead() {
        if (DEBUG) System.out.println("JIVER MarkAsRead");

        getInstance().getClient().markAsRead();
    }

    /**
     * Unlike markAsRead, this and markAsRead(String) go straight to the API client and are neither
     * batched nor tied to the current channel.
     */
    public static void markAllAsRead() {
        if (DEBUG) System.out.println("JIVER MarkAsReadAll");

        getInstance().getClient().markAllAsRead();
    }

    public static void markAsRead(String channelUrl) {
        if (DEBUG) System.out.println("JIVER MarkAsRead: " + channelUrl);

        getInstance().getClient().markAsRead(channelUrl);
    }

    /**
     * Batched like markAsRead; typeEnd by contrast sends at once and cancels a pending start, so a
     * start followed by an end within one timer period sends only the end.
     */
    public static void typeStart() {
        if (DEBUG) System.out.println("JIVER TypeStart");

        getInstance().getClient().typeStart();
    }

    public static void typeEnd() {
        if (DEBUG) System.out.println("JIVER TypeEnd");

        getInstance().getClient().typeEnd();
    }

    /**
     * Sends the file command over the socket only when a channel is joined; unlike send, a missing
     * channel or a failed send is not reported.
     */
    public static void sendFile(FileInfo fileInfo) {
        getInstance().getClient().cmdFile(fileInfo);
    }

    /**
     * Uploads through the API client and delivers a FileInfo, the type sendFile accepts, to the
     * handler on the main thread; it does not post anything to the channel itself.
     */
    public static void uploadFile(File file, String type, int size, String customField, JiverFileUploadEventHandler jiverFileUploadEventHandler) {
        getInstance().getClient().uploadFile(file, type, size, customField, jiverFileUploadEventHandler);
    }

    /**
     * The single-id overloads of startMessaging and inviteMessaging wrap the id in a one-element
     * list and share the collection path.
     */
    public static void startMessaging(String userId) {
        if (DEBUG) System.out.println("JIVER startMessaging with '" + userId + "'");

        ArrayList<String> guestIds = new ArrayList<String>();
        guestIds.add(userId);
        getInstance().getClient().startMessaging(guestIds);
    }

    public static void startMessaging(Collection<String> guestIds) {
        if (DEBUG) System.out.println("JIVER startMessaging with '" + guestIds.size() + "'");

        getInstance().getClient().startMessaging(guestIds);
    }

    public static void joinMessaging(String channelUrl) {
        if (DEBUG) System.out.println("JIVER joinMessaging with '" + channelUrl + "'");

        getInstance().getClient().joinMessaging(channelUrl);
    }

    public static void inviteMessaging(String channelUrl, String guestId) {
        if (DEBUG) System.out.println("JIVER inviteMessaging with '" + channelUrl + "'");

        ArrayList<String> guestIds = new ArrayList<String>();
        guestIds.add(guestId);
        getInstance().getClient().inviteMessaging(channelUrl, guestIds);
    }

    public static void inviteMessaging(String channelUrl, Collection<String> guestIds) {
        if (DEBUG) System.out.println("JIVER inviteMessaging with '" + channelUrl + "'");

        getInstance().getClient().inviteMessaging(channelUrl, guestIds);
    }

    public static void endMessaging(String channelUrl) {
        if (DEBUG) System.out.println("JIVER endMessaging with '" + channelUrl + "'");

        getInstance().getClient().endMessaging(channelUrl);
    }

    public static void endAllMessaging() {
        if (DEBUG) System.out.println("JIVER endAllMessaging");

        getInstance().getClient().endAllMessaging();
    }

    public static void hideMessaging(String channelUrl) {
        if (DEBUG) System.out.println("JIVER hideMessaging with '" + channelUrl + "'");

        getInstance().getClient().hideMessaging(channelUrl);
    }

    public static void hideAllMessaging() {
        if (DEBUG) System.out.println("JIVER hideAllMessaging");

        getInstance().getClient().hideAllMessaging();
    }

    /**
     * Each query factory returns a new query object holding the shared client, so separate queries
     * keep separate paging state.
     */
    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(getInstance().getClient());
    }

    public static MessagingUnreadCountQuery queryMessagingUnreadCount() {
        return new MessagingUnreadCountQuery(getInstance().getClient());
    }

    public static ChannelListQuery queryChannelList() {
        return new ChannelListQuery(getInstance().getClient());
    }

    public static ChannelListQuery queryChannelList(String where) {
        return new ChannelListQuery(getInstance().getClient()).setQuery(where);
    }

    public static MemberListQuery queryMemberList(String channelUrl) {
        return new MemberListQuery(getInstance().getClient(), channelUrl);
    }

    public static MessageListQuery queryMessageList(String channelUrl) {
        return new MessageListQuery(getInstance().getClient(), channelUrl);
    }

    /**
     * Requests one page with a limit of 9999 and sends Unity a JSON array whose items are strings,
     * each holding one channel's own JSON, so Unity must parse twice. Example: two channels
     * produce an array of two string items, each an escaped channel object.
     */
    public static void queryChannelListForUnity() {
        ChannelListQuery query = new ChannelListQuery(getInstance().getClient());
        query.setLimit(9999);
        query.next(new ChannelListQuery.ChannelListQueryResult() {
            @Override
            public void onResult(Collection<Channel> result) {
                if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList");

                JsonArray json = new JsonArray();
                for (Channel channel : result) {
                    // Adding each channel as a string primitive rather than a parsed object is
                    // what produces the nested encoding described above.
                    json.add(new JsonPrimitive(channel.toJson()));
                }

                UnityPlayer.UnitySendMessage(sUnityResponder, "_OnQueryChannelList", new Gson().toJson(json));
            }

            @Override
            public void onError(Exception e) {
                if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList - OnError");

                // Every failure is reported with ERR_LOAD_CHANNELS as text, whatever the exception
                // was.
                UnityPlayer.UnitySendMessage(sUnityResponder, "_OnError", Integer.toString(Error.ERR_LOAD_CHANNELS));
            }
        });
    }

    /**
     * Holds wire models used only inside this class; MessagingChannelUpdate wraps the payload of
     * MCUP frames.
     */
    private static class InternalModel {
        public static class MessagingChannelUpdate {
            /**
             * Requires a JSON object with a long channel_id and a boolean message_update; a
             * missing field, a wrong type or non-object input prints the trace and returns null.
             * The raw object is kept so toJson and toJsonElement return the received object.
             */
            public static MessagingChannelUpdate build(JsonElement el) {
                MessagingChannelUpdate m = new MessagingChannelUpdate();
                try {
                    JsonObject obj = el.getAsJsonObject();
                    m.jsonObj = obj;
                    m.channelId = obj.get("channel_id").getAsLong();
                    m.messageUpdate = obj.get("message_update").getAsBoolean();
                } catch (Exception e) {
                    e.printStackTrace();
                    m = null;
                }

                return m;
            }

            private JsonObject jsonObj;
            private long channelId;
            private boolean messageUpdate;

            public String toJson() { return new Gson().toJson(jsonObj); }
            public JsonElement toJsonElement() { return jsonObj; }

            protected MessagingChannelUpdate() { }

            public long getChannelId() {
                return channelId;
            }

            public boolean isMessageUpdate() {
                return messageUpdate;
            }
        }
    }

    /**
     * Holds every piece of session state: credentials, the joined channel, the socket, the
     * reconnect timer, the batching flags and the messaging-channel cache. Public facade calls,
     * socket events and API callbacks all read and write these fields, and every handler
     * notification is posted through runOnUIThread.
     */
    protected static class JiverClient {
        private JiverEventHandler mJiverEventHandler;
        private JiverNotificationHandler mJiverNotificationHandler;

        private WSClient mWSClient;
        private APIClient mAPIClient;

        /**
         * Non-null while a reconnect is scheduled; reconnect ignores calls while it is set, and
         * both its timeout and its stop clear it.
         */
        private CountDownTimer mReconnectTimer;
        /**
         * Set once a socket has been started; the next connect then calls disconnect first, and
         * disconnect clears it.
         */
        private boolean disconnectBeforeConnect;

        /**
         * Both flags start true in the constructor and are raised again by setChannelUrl and
         * setLoginInfo. A successful login clears the first; a successful join or an empty channel
         * URL clears the second, so a failed step is retried on the next call.
         */
        private boolean mJoinRequired;
        private boolean mLoginRequired;

        private String mAppId;
        /**
         * Key from the guest login response; it is sent in the websocket login on every open.
         */
        private String mUserKey;
        private String mAccessToken;
        private String mUserId;
        private String mUserName;
        private String mUserImageUrl;
        private String mDeviceId;
        private String mChannelUrl;
        private Channel mChannel;

        private Handler mUIThreadHandler;

        private CountDownTimer mTimer;
        private boolean mTypeStartRequested;
        private boolean mMarkAsReadRequested;

        /**
         * Messaging channels keyed by id, filled from full MCUP loads and patched in place on
         * message-only updates; entries are only added or replaced, never removed.
         */
        private Hashtable<Long, MessagingChannel> mCachedMessagingChannels;

        /**
         * Delay in milliseconds for the next reconnect. startWSClient adds 500 capped at 3000 and
         * onOpen sets 3000, so on a new client repeated failures before any open wait 1500, 2000,
         * 2500, then 3000 ms, and after one successful open every retry waits 3000.
         */
        private int reconnectDelay = 1000;
        /**
         * The value sent with the join on each socket open; connect sets it, messageReceived
         * raises it and disconnect resets it to Long.MAX_VALUE.
         */
        private long mLastMessageTimestamp = Long.MAX_VALUE;

        private boolean mLoadingMessages;

        /**
         * Every event and notification callback goes through this post to the main looper; each
         * posted runnable re-checks its handler because the field can be replaced or cleared
         * before the runnable runs.
         */
        public void runOnUIThread(Runnable r) {
            mUIThreadHandler.post(r);
        }

        /**
         * Replaces the handler for all later posts; runnables already queued read the field when
         * they run, so they reach the new handler.
         */
        public void setEventHandler(JiverEventHandler eventHandler) {
            mJiverEventHandler = eventHandler;
        }

        /**
         * Raising the join flag even for the same URL makes the next connect join again.
         */
        public void setChannelUrl(String channelUrl) {
            mChannelUrl = channelUrl;
            mJoinRequired = true;
        }

        public String getChannelUrl() {
            return mChannelUrl;
        }

        /**
         * Raising the login flag here is what triggers the lazy guest login in connect and the
         * messaging calls.
         */
        public void setLoginInfo(String userId, String nickname, String profileUrl, String accessToken, String deviceId) {
            mUserId = userId;
            mUserName = nickname;
            mUserImageUrl = profileUrl;
            mDeviceId = deviceId;
            mAccessToken = accessToken;
            mLoginRequired = true;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getUserName() {
            return mUserName;
        }

        public Channel getCurrentChannel() throws IOException {
            if (null == mChannel) {
                throw new IOException("Not connected.");
            }

            return mChannel;
        }

        /**
         * Both flags start raised so the first connect or messaging call logs in and the first
         * connect joins. The API host is chosen here, so a later change of DEBUG_HOST does not
         * move the API client.
         */
        protected JiverClient(String appId) {
            mAppId = appId;

            mAPIClient = new APIClient((DEBUG_HOST ? DEBUG_API_HOST : API_HOST), mAppId);
            mLoginRequired = true;
            mJoinRequired = true;

            mUIThreadHandler = new Handler(Looper.getMainLooper());
            mCachedMessagingChannels = new Hashtable<Long, MessagingChannel>();

            // Sends pending read and typing-start requests on each timeout
            mTimer = new CountDownTimer(1000, 50, true);
            mTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {
                    mTimer = null;
                }

                @Override
                public void onTick(int duration, int elapsed) {

                }

                @Override
                public void onTimeout() {
                    // Each flag is cleared before its command goes out, so at most one read and
                    // one typing-start command are sent per timeout, read first; a request raised
                    // afterwards waits for the next timeout.
                    if (mMarkAsReadRequested) {
                        mMarkAsReadRequested = false;
                        cmdRead();
                    }

                    if (mTypeStartRequested) {
                        mTypeStartRequested = false;
                        cmdTypeStart();
                    }
                }
            });
            // The timer runs from construction, before any connect; a flag flushed while no
            // channel is set is cleared and its command is not sent, so such a request is lost
            // rather than kept.
            mTimer.start();
        }

        /**
         * channelList and memberList pass straight to the API client without the lazy login check
         * that the messaging calls perform.
         */
        public void channelList(int page, String searchStr, int limit, APIClient.APIClientEventHandler eventHandler) {
            mAPIClient.channelList(page, searchStr, limit, eventHandler);
        }

        public void memberList(String channelUrl, int page, String searchStr, int limit, APIClient.APIClientEventHandler eventHandler) {
            mAPIClient.memberList(channelUrl, page, searchStr, limit, eventHandler);
        }

        /**
         * Pattern shared by the messaging calls: if login is pending, log in and call itself again
         * from the callback, where the now-cleared flag sends the real request; a login failure is
         * passed to the caller's handler with the failed response.
         */
        public void messagingUnreadCount(final APIClient.APIClientEventHandler eventHandler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            eventHandler.onResult(json, e);
                            return;
                        }

                        messagingUnreadCount(eventHandler);
                    }
                });
            }
            else {
                mAPIClient.messagingUnreadCount(eventHandler);
                return;
            }
        }

        public void messagingList(final APIClient.APIClientEventHandler eventHandler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            eventHandler.onResult(json, e);
                            return;
                        }

                        messagingList(eventHandler);
                    }
                });
            }
            else {
                mAPIClient.messagingList(eventHandler);
                return;
            }
        }

        public void messagingListCancel() {
            mAPIClient.messagingListCancel();
        }

        /**
         * Same login-then-retry pattern; all six arguments are captured so the retried call is
         * identical to the first.
         */
        public void messageList(final String channelUrl, final long timestamp, final int prevLimit, final int nextLimit, final boolean inclusive, final APIClient.APIClientEventHandler eventHandler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            eventHandler.onResult(json, e);
                            return;
                        }

                        messageList(channelUrl, timestamp, prevLimit, nextLimit, inclusive, eventHandler);
                    }
                });
            }
            else {
                mAPIClient.messageList(channelUrl, timestamp, prevLimit, nextLimit, inclusive, eventHandler);
                return;
            }
        }

        /**
         * Login failures reach onError with the exception's own code, leave failures with
         * ERR_LEAVE_CHANNEL; on success the response is built into a Channel and posted to
         * onChannelLeft.
         */
        public void leave(final String channelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final JiverException e) {
                        if (null != e) {
                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(e.getCode());
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        leave(channelUrl);
                    }
                });
            }
            else {
                mAPIClient.channelLeave(channelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to leave: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_LEAVE_CHANNEL);
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            final Channel channel = Channel.build(json);
                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onChannelLeft(channel);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        /**
         * Uses whatever credentials setLoginInfo stored. On success it saves the returned key and
         * clears the login flag before calling the handler, so a retry made from the handler sees
         * login as done.
         */
        public void login(final APIClient.APIClientEventHandler eventHandler) {
            mAPIClient.guestLogin(mUserId, mUserName, mUserImageUrl, mAccessToken, mDeviceId, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, JiverException e) {
                    if (null != e) {
                        e.printStackTrace();
                        System.err.println("Fail to login: " + e.getMessage());

                        if (null != eventHandler) {
                            eventHandler.onResult(json, e);
                        }
                    }
                    else {
                        mUserKey = json.getAsJsonObject().get("key").getAsString();
                        mLoginRequired = false;
                        if (null != eventHandler) {
                            eventHandler.onResult(json, e);
                        }
                    }
                }
            });
        }

        /**
         * Runs as a chain of passes that each end by calling connect again from a callback: tear
         * down a previous socket, log in if needed, join if needed, then start the socket. Example
         * after init, login, join and connect: the first pass logs in, the second joins and sets
         * mChannel, the third opens the socket.
         */
        private void connect(final long maxMessageTimestamp) {
            // Within one chain only the first pass can find this flag set, because disconnect
            // clears it and it is raised again only at the end of the chain.
            if (disconnectBeforeConnect) {
                disconnect();
            }

            // A login failure posts onError with the exception's code and ends the chain; the flag
            // stays raised so the next connect tries again.
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final JiverException e) {
                        if (null != e) {
                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(e.getCode());
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        connect(maxMessageTimestamp);
                    }
                });
                return;
            }

            if (mJoinRequired) {
                // A null or empty URL means no channel: mChannel is cleared and the socket still
                // opens, but onOpen then sends only the login and never posts onConnect.
                if (!(null != mChannelUrl && mChannelUrl.length() > 0)) {
                    mChannel = null;
                    mJoinRequired = false;
                }
                else {
                    mAPIClient.channelJoin(mChannelUrl, new APIClient.APIClientEventHandler() {
                        @Override
                        public void onResult(JsonElement json, JiverException e) {
                            // A join failure posts ERR_GET_CHANNEL_INFO and ends the chain; the
                            // join flag stays raised, so the next connect retries the join.
                            if (null != e) {
                                e.printStackTrace();
                                System.err.println("Fail to get channel info: " + e.getMessage());

                                if (null != mJiverEventHandler) {
                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != mJiverEventHandler) {
                                                mJiverEventHandler.onError(Error.ERR_GET_CHANNEL_INFO);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                // mChannel is set before the flag is cleared and connect
                                // re-enters, so the socket's onOpen has a channel to join.
                                mChannel = Channel.build(json);
                                mJoinRequired = false;
                                connect(maxMessageTimestamp);
                            }
                        }
                    });

                    return;
                }
            }

            // When the teardown at the top ran, it reset the timestamp to Long.MAX_VALUE, so
            // assigning it here, after that reset, is what keeps the caller's value for the join.
            disconnectBeforeConnect = true;
            mLastMessageTimestamp = maxMessageTimestamp;
            startWSClient(false);
        }

        /**
         * At most one reconnect is scheduled at a time; when the timer fires it clears itself and
         * restarts the socket with isReconnecting true, so onConnect is not posted again.
         */
        private void reconnect(int delay) {
            if (null == mReconnectTimer) {
                // The delay comes from reconnectDelay as adjusted by startWSClient; onTick prints
                // the remaining time as duration minus elapsed.
                mReconnectTimer = new CountDownTimer(delay, 1000);
                mReconnectTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                    @Override
                    public void onStart() {
                        if (DEBUG) System.out.println("ReconnectTimer start.");
                    }

                    @Override
                    public void onStop() {
                        // Clearing here after disconnect stops the timer lets a later error
                        // schedule a fresh reconnect.
                        mReconnectTimer = null;
                        if (DEBUG) System.out.println("ReconnectTimer stop.");
                    }

                    @Override
                    public void onTick(int duration, int elapsed) {
                        if (DEBUG) System.out.println("ReconnectTimer Tick. " + (duration - elapsed));
                    }

                    @Override
                    public void onTimeout() {
                        if (DEBUG) System.out.println("ReconnectTimer end. Try to reconnect...");

                        mReconnectTimer = null;
                        startWSClient(true);
                    }
                });
                mReconnectTimer.start();
            }
            else {
                if (DEBUG) System.out.println("Reconnecting to Jiver in progress.");
            }
        }

        /**
         * Parses one frame with Command.parse, tracks the newest ts, then dispatches on the
         * command name to build a model and post it. The returned type differs from None only when
         * a model was built and an event handler was set at that moment.
         */
        private JiverDataType messageReceived(String message, boolean showNotification) {
            if (DEBUG) System.out.println(message);

            Command cmd = Command.parse(message);

            // Only frames whose JSON body is an object carrying ts affect mLastMessageTimestamp;
            // other frames pass through without changing it.
            if (cmd.getJsonElement().isJsonObject() && cmd.getJsonElement().getAsJsonObject().has("ts")) {
                long ts = cmd.getJsonElement().getAsJsonObject().get("ts").getAsLong();
                // mLastMessageTimestamp only moves upward; Long.MAX_VALUE means none seen yet, so
                // the first ts replaces it. It follows the newest ts seen, and the join in onOpen
                // asks from that point on a reconnect.
                if (Long.MAX_VALUE == mLastMessageTimestamp || ts > mLastMessageTimestamp) {
                    mLastMessageTimestamp = ts;
                }
            }

            // Each branch builds its model from the frame's JSON; showNotification reaches only
            // the message, system, file and broadcast builders. A command matching no branch falls
            // through to None.
            if (cmd.getCommand().equals("MESG")) {
                final Message msg = Message.build(cmd.getJsonElement(), showNotification);
                if (null != msg && null != mJiverEventHandler) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverEventHandler) {
                                mJiverEventHandler.onMessageReceived(msg);
                            }
                        }
                    });
                    return JiverDataType.Message;
                }
            }
            else if (cmd.getCommand().equals("SYSM")) {
                final SystemMessage msg = SystemMessage.build(cmd.getJsonElement(), showNotification);
                if (null != msg && null != mJiverEventHandler) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverEventHandler) {
                                mJiverEventHandler.onSystemMessageReceived(msg);
                            }
                        }
                    });
                    return JiverDataType.SystemMessage;
                }
            }
            else if (cmd.getCommand().equals("FILE")) {
                final FileLink fileLink = FileLink.build(cmd.getJsonElement(), showNotification);
                if (null != fileLink && null != mJiverEventHandler) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverEventHandler) {
                                mJiverEventHandler.onFileReceived(fileLink);
                            }
                        }
                    });
                    return JiverDataType.FileLink;
                }
            }
            else if (cmd.getCommand().equals("BRDM")) {
                final BroadcastMessage msg = BroadcastMessage.build(cmd.getJsonElement(), showNotification);
                if (null != msg && null != mJiverEventHandler) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverEventHandler) {
                                mJiverEventHandler.onBroadcastMessageReceived(msg);
                            }
                        }
                    });
                    return JiverDataType.BroadcastMessage;
                }
            }
            else if (cmd.getCommand().equals("READ")) {
                final ReadStatus msg = ReadStatus.build(cmd.getJsonElement());
                if (null != msg && null != mJiverEventHandler) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverEventHandler) {
                                mJiverEventHandler.onReadReceived(msg);
                            }
                        }
                    });
                    return JiverDataType.ReadStatus;
                }
            }
            else if (cmd.getCommand().equals("TPST") || cmd.getCommand().equals("TPEN")) {
                // Both typing commands share TypeStatus.build and are split afterwards into
                // onTypeStartReceived or onTypeEndReceived.
                final String command = cmd.getCommand();
                final TypeStatus msg = TypeStatus.build(cmd.getJsonElement());
                if (null != msg && null != mJiverEventHandler) {
                    if (command.equals("TPST")) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mJiverEventHandler) {
                                    mJiverEventHandler.onTypeStartReceived(msg);
                                }
                            }
                        });
                        return JiverDataType.StartTyping;
                    }
                    else {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mJiverEventHandler) {
                                    mJiverEventHandler.onTypeEndReceived(msg);
                                }
                            }
                        });
                        return JiverDataType.EndTyping;
                    }
                }
            }
            else if (cmd.getCommand().equals("MCUP")) {
                // Ignored unless a notification handler is set. A message-only update for a cached
                // id fetches just the last message and unread count and patches the cached
                // channel; anything else loads the full channel and replaces the cache entry.
                // Example: the first MCUP for id 42 loads and caches it, a later one with
                // message_update true only patches it.
                if (null != mJiverNotificationHandler && null != mAPIClient) {
                    final InternalModel.MessagingChannelUpdate messagingChannelUpdate = InternalModel.MessagingChannelUpdate.build(cmd.getJsonElement());

                    boolean inCache = mCachedMessagingChannels.containsKey(messagingChannelUpdate.getChannelId());

                    if (messagingChannelUpdate.isMessageUpdate() && inCache) {
                        final MessagingChannel messagingChannel = mCachedMessagingChannels.get(messagingChannelUpdate.getChannelId());

                        // The response is read for last_message and unread_message_count only; the
                        // rest of the cached channel stays as it was.
                        mAPIClient.messagingInfoMessageOnly(messagingChannelUpdate.getChannelId(), new APIClient.APIClientEventHandler() {
                            @Override
                            public void onResult(JsonElement json, JiverException e) {
                                if (null != e) {
                                    e.printStackTrace();
                                    System.err.println("Fail to load messaging channel: " + e.getMessage());
                                }
                                else {
                                    // The cached object is changed in place, so any reference the
                                    // notification handler kept from an earlier call sees the new
                                    // last message and unread count.
                                    messagingChannel.updateLastMessage(json.getAsJsonObject().get("last_message").getAsString());
                                    messagingChannel.updateUnreadMessageCount(json.getAsJsonObject().get("unread_message_count").getAsInt());

                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != mJiverNotificationHandler) {
                                                mJiverNotificationHandler.onMessagingChannelUpdated(messagingChannel);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {
                        mAPIClient.messagingInfo(messagingChannelUpdate.getChannelId(), new APIClient.APIClientEventHandler() {
                            @Override
                            public void onResult(JsonElement json, JiverException e) {
                                if (null != e) {
                                    e.printStackTrace();
                                    System.err.println("Fail to load messaging channel: " + e.getMessage());
                                }
                                else {
                                    // The cache is keyed by the built channel's getId, the same id
                                    // later MCUP frames are looked up by.
                                    final MessagingChannel messagingChannel = MessagingChannel.build(json);
                                    mCachedMessagingChannels.put(messagingChannel.getId(), messagingChannel);

                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A freshly loaded channel is cached even when
                                            // getMessageCountSinceJoined is zero, but the handler
                                            // hears about it only when that count is positive.
                                            if (null != mJiverNotificationHandler && messagingChannel.getMessageCountSinceJoined() > 0) {
                                                mJiverNotificationHandler.onMessagingChannelUpdated(messagingChannel);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
            else if (cmd.getCommand().equals("MTIO")) {
                // Mentions go only to the notification handler and the method returns None, so no
                // onAllDataReceived follows.
                if (null != mJiverNotificationHandler) {
                    final Mention mention = Mention.build(cmd.getJsonElement());

                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mJiverNotificationHandler) {
                                mJiverNotificationHandler.onMentionUpdated(mention);
                            }
                        }
                    });
                }
            }

            return JiverDataType.None;
        }

        /**
         * Each call first raises the reconnect delay, then closes and drops any existing socket
         * before creating the new one and installing its handler, so events from the new socket
         * are the ones handled here.
         */
        private void startWSClient(final boolean isReconnecting) {
            reconnectDelay = Math.min(reconnectDelay + 500, 3000); // Adjust retry interval under 3000ms

            if (null != mWSClient) {
                mWSClient.disconnect();
                mWSClient = null;
            }

            mWSClient = new WSClient(DEBUG_HOST ? DEBUG_WS_HOST : WS_HOST);
            mWSClient.setEventHandler(new WSClient.WSClientEventHandler() {
                @Override
                public void onOpen() {
                    if (DEBUG) System.out.println("WS connected.");

                    // Runs on the first open and on every reconnect: the login with mUserKey goes
                    // first, then the join when a channel is set.
                    mWSClient.send(Command.bLogin(mUserKey));
                    if (null != mChannel) {
                        mWSClient.send(Command.bJoin(mChannel.getId(), mLastMessageTimestamp));

                        // Posted only when isReconnecting is false; an open reached through
                        // reconnect, even after a first attempt failed, posts no onConnect.
                        if (!isReconnecting && null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onConnect(mChannel);
                                    }
                                }
                            });
                        }
                    }

                    reconnectDelay = 3000;
                }

                @Override
                public void onMessage(String message) {
                    // Every frame that produced an event counts as one item in onAllDataReceived,
                    // and live frames always pass showNotification true.
                    final JiverDataType type = messageReceived(message, true);
                    if (type != JiverDataType.None) {
                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onAllDataReceived(type, 1);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError() {
                    if (DEBUG) System.out.println("WS error.");

                    // Only errors schedule a reconnect; onClose does nothing, so a close without
                    // an error leaves the client disconnected.
                    reconnect(reconnectDelay);
                }

                @Override
                public void onClose() {
                    if (DEBUG) System.out.println("WS closed.");
                }
            });
            mWSClient.connect();
        }

        private void cancelAll() {
            if (null != mAPIClient) {
                mAPIClient.cancelAll();
            }
        }

        /**
         * Login key, flags and mChannel survive, so the next connect goes straight to opening the
         * socket unless login or join was requested again.
         */
        private void disconnect() {
            if (DEBUG) System.out.println("Disconnecting.");

            if (null != mAPIClient) {
                mAPIClient.cancelAll();
            }

            if (null != mWSClient) {
                mWSClient.disconnect();
                mWSClient = null;
            }

            if (null != mReconnectTimer) {
                mReconnectTimer.stop();
            }

            disconnectBeforeConnect = false;
            mLastMessageTimestamp = Long.MAX_VALUE;
            // Pending batched reads and typing starts are discarded so the timer does not send
            // them on a later socket.
            mTypeStartRequested = false;
            mMarkAsReadRequested = false;

            if (DEBUG) System.out.println("Disconnected.");
        }

        /**
         * Only one notification handler is held; registering another replaces it.
         */
        public void registerNotificationHandler(JiverNotificationHandler jiverNotificationHandler) {
            this.mJiverNotificationHandler = jiverNotificationHandler;
        }

        public void unregisterNotificationHandler() {
            if (null != mJiverNotificationHandler) {
                mJiverNotificationHandler = null;
            }
        }

        /**
         * The post runs only when nothing was sent, so onMessageDelivery here always reports false
         * with the original message, data and unique id; a successful send posts nothing from this
         * method.
         */
        private void cmdMessage(final String message, final String data, final String uniqueId, final List<String> mentionUserIds) {
            boolean sent = false;
            if (null != mChannel) {
                sent = send(Command.bMessage(mChannel.getId(), message, data, uniqueId, mentionUserIds));
            }

            if (!sent) {
                final boolean finalSent = sent;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mJiverEventHandler) {
                            mJiverEventHandler.onMessageDelivery(finalSent, message, data, uniqueId);
                        }
                    }
                });
            }
        }

        private void markAsRead() {
            mMarkAsReadRequested = true;
        }

        /**
         * Goes straight to the API without a login check, reporting any failure as
         * ERR_MARK_AS_READ; success posts nothing.
         */
        private void markAsRead(final String channelUrl) {
            mAPIClient.markAsRead(channelUrl, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, JiverException e) {
                    if (null != e) {
                        e.printStackTrace();
                        System.err.println("Fail to mark as read: " + e.getMessage());

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onError(Error.ERR_MARK_AS_READ);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Same shape as markAsRead(String), with ERR_MARK_AS_READ_ALL on failure.
         */
        private void markAllAsRead() {
            mAPIClient.markAllAsRead(new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, JiverException e) {
                    if (null != e) {
                        e.printStackTrace();
                        System.err.println("Fail to mark as read all: " + e.getMessage());

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onError(Error.ERR_MARK_AS_READ_ALL);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Uses the current wall-clock time in milliseconds as the read timestamp and sends nothing
         * when no channel is joined.
         */
        private void cmdRead() {
            if (null != mChannel) {
                send(Command.bRead(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        private void typeStart() {
            mTypeStartRequested = true;
        }

        /**
         * Same channel and clock rules as cmdRead.
         */
        private void cmdTypeStart() {
            if (null != mChannel) {
                send(Command.bTypeStart(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        /**
         * Clearing the pending start before sending the end keeps a batched start from following
         * the end within the same timer period.
         */
        private void typeEnd() {
            mTypeStartRequested = false;
            cmdTypeEnd();
        }

        private void cmdTypeEnd() {
            if (null != mChannel) {
                send(Command.bTypeEnd(mChannel.getId(), System.currentTimeMillis()));
            }
        }

        private void cmdFile(FileInfo fileInfo) {
            if (null != mChannel) {
                send(Command.bFile(mChannel.getId(), fileInfo));
            }
        }

        /**
         * Returns false when no socket exists, otherwise the result of WSClient.send, which
         * cmdMessage uses for its delivery report.
         */
        private boolean send(Command command) {
            if (null != mWSClient) {
                return mWSClient.send(command);
            }

            return false;
        }

        /**
         * If the lazy login fails the request ends there with no callback, unlike
         * messagingUnreadCount; the same holds for every messaging operation below.
         */
        private void inviteMessaging(final String channelUrl, final Collection<String> guestIds) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        inviteMessaging(channelUrl, guestIds);
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingInvite(channelUrl, guestIds, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to invite: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_INVITE_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A response for the same URL posts onMessagingUpdated and a
                                    // different URL posts onMessagingStarted. Example: inviting to
                                    // channel a and getting channel b back reports b as started.
                                    if (channel.getUrl().equals(channelUrl)) {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onMessagingUpdated(channel);
                                        }
                                    }
                                    else {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onMessagingStarted(channel);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Failures post ERR_END_MESSAGING; success builds the returned MessagingChannel and posts
         * onMessagingEnded.
         */
        private void endMessaging(final String channelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        endMessaging(channelUrl);
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingEnd(channelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to end messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_END_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        final MessagingChannel session = MessagingChannel.build(json);

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onMessagingEnded(session);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * No channel is built here; success only posts onAllMessagingEnded and failure
         * ERR_END_ALL_MESSAGING.
         */
        private void endAllMessaging() {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        endAllMessaging();
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingEndAll(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to end messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_END_ALL_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onAllMessagingEnded();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Mirrors endMessaging with ERR_HIDE_MESSAGING on failure and onMessagingHidden on
         * success.
         */
        private void hideMessaging(final String channelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        hideMessaging(channelUrl);
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingHide(channelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to hide messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_HIDE_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        final MessagingChannel session = MessagingChannel.build(json);

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onMessagingHidden(session);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Success posts onAllMessagingHidden, failure ERR_HIDE_ALL_MESSAGING.
         */
        private void hideAllMessaging() {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        hideAllMessaging();
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingHideAll(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to hide all messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_HIDE_ALL_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onAllMessagingHidden();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Joining an existing messaging channel reports success through onMessagingStarted, the
         * same callback startMessaging uses.
         */
        private void joinMessaging(final String channelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        joinMessaging(channelUrl);
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingJoin(channelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to join messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_JOIN_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        final MessagingChannel session = MessagingChannel.build(json);

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onMessagingStarted(session);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Failures post ERR_START_MESSAGING; the new channel built from the response goes to
         * onMessagingStarted.
         */
        private void startMessaging(final Collection<String> guestIds) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            return;
                        }

                        startMessaging(guestIds);
                    }
                });
            }
            else if (null != mAPIClient) {
                mAPIClient.messagingStart(guestIds, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, JiverException e) {
                        if (null != e) {
                            e.printStackTrace();
                            System.err.println("Fail to start messaging: " + e.getMessage());

                            if (null != mJiverEventHandler) {
                                runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mJiverEventHandler) {
                                            mJiverEventHandler.onError(Error.ERR_START_MESSAGING);
                                        }
                                    }
                                });
                            }

                            return;
                        }

                        final MessagingChannel session = MessagingChannel.build(json);

                        if (null != mJiverEventHandler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mJiverEventHandler) {
                                        mJiverEventHandler.onMessagingStarted(session);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Skips the lazy login and returns silently without an API client; with a null handler the
         * upload still runs but its result is dropped.
         */
        private void uploadFile(final File file, final String type, final int size, final String customField, final JiverFileUploadEventHandler handler) {
            if (null == mAPIClient) {
                return;
            }

            mAPIClient.uploadFile(file, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, final JiverException e) {
                    if (null == handler) {
                        return;
                    }

                    if (null != e) {
                        e.printStackTrace();
                        System.err.println("Fail to upload: " + e.getMessage());

                        if (null != handler) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure reaches the handler as a null FileInfo together
                                    // with the exception.
                                    handler.onUpload(null, e);
                                }
                            });
                        }

                        return;
                    }

                    // Only the url comes from the response; the name comes from the local file and
                    // type, size and customField from the caller.
                    final String url = json.getAsJsonObject().get("url").getAsString();

                    if (null != handler) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                String name = file.getName();
                                handler.onUpload(FileInfo.build(url, name, type, size, customField), null);
                            }
                        });
                    }
                }
            });
        }

    }
}
