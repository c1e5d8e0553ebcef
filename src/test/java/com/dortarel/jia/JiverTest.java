/*
 * Drives Jiver's static API end to end against an in-process ChatServer and records every handler
 * callback as one line of text, which the tests then wait for and take off the list with ev. The
 * proxy helper turns any handler interface into such a recorder, str renders models through their
 * toJson, and field and fields pull single JSON values out of recorded lines. The first setUp
 * picks the ports and every later server binds the same ones. A Peer plays a second user whose
 * socket frames go to its own list, apart from the main events list. Waits go through
 * UnityLog.await, so a missing event fails with the recorded list in the message.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.dortarel.jia.model.FileInfo;
import com.dortarel.jia.model.MessageModel;
import com.dortarel.jia.server.ChatServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnevio.dmaosnative.UnityLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jiver's static API against the chat server replacement, started afresh for each test on the ports
 * the first one picked (Jiver reads them once). A second user is a Peer: its own APIClient and
 * socket.
 */
@RunWith(RobolectricTestRunner.class)
public class JiverTest {
    /**
     * Given both to each ChatServer and to Jiver.init; the igaw test also expects it back as the
     * app id.
     */
    private static final String APP = "dmaos-chat-app";
    /**
     * Order matters: the channel list test expects "lobby games" on a first page of two and
     * "music" after it, and the list sent through setUnityResponder must hold all three.
     */
    private static final String[] CHANNELS = {"lobby", "games", "music"};
    /**
     * Static so the values outlive each test instance JUnit creates; 0 means no port has been
     * picked yet.
     */
    private static int httpPort, wsPort;

    private ChatServer server;
    /**
     * Each entry is "methodName arg1 arg2 ..." with arguments rendered by str; callbacks and the
     * test thread both touch it, so every access locks the list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // On the first test both ports are 0 and are then read back from the server; later tests
        // restart on those same ports, so the host properties set once stay correct.
        server = new ChatServer(APP, CHANNELS).start(httpPort, wsPort);
        if (0 == httpPort) {
            httpPort = server.httpPort();
            wsPort = server.wsPort();
            // Set before the first Jiver.init below, so Jiver sees these hosts.
            System.setProperty("jiver.api_host", server.apiHost());
            System.setProperty("jiver.ws_host", server.wsHost());
        }
        Jiver.init(APP);
        // Every method of the event handler becomes a call to record with its name and arguments.
        Jiver.setEventHandler(proxy(JiverEventHandler.class, this::record));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects and drops the notification handler before stopping the server, so the next
        // test starts with no socket and no handler of this one.
        Jiver.disconnect();
        Jiver.unregisterNotificationHandler();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiConsumer<String, Object[]> sink) {
        // The invocation handler returns null from every method, so it fits handler methods that
        // return void; a method with a primitive return type would throw on that null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // A no-argument callback such as onAllMessagingHidden arrives with a null array, which
            // becomes empty so record writes only the name.
            sink.accept(m.getName(), null == a ? new Object[0] : a);
            return null;
        });
    }

    /**
     * Uses the object's public toJson when it has one, as models do; anything else, such as a
     * Boolean or an Integer count, falls back to String.valueOf.
     */
    private static String str(Object o) {
        try {
            return (String) o.getClass().getMethod("toJson").invoke(o);
        } catch (ReflectiveOperationException e) {
            return String.valueOf(o);
        }
    }

    /**
     * Parses from the first brace to the end, so it reads both raw JSON and a recorded line such
     * as "onMessagingStarted {...}"; getAsString also turns numbers into text, so a ts of 17 comes
     * back as "17".
     */
    private static String field(String json, String name) {
        return JsonParser.parseString(json.substring(json.indexOf('{'))).getAsJsonObject().get(name).getAsString();
    }

    /**
     * Joins the values in collection order with single spaces, so members ann then bob give "ann
     * bob".
     */
    private static String fields(Object models, String name) {
        return ((Collection<?>) models).stream().map(m -> field(str(m), name)).collect(Collectors.joining(" "));
    }

    private void record(String name, Object[] args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append(' ').append(str(a));
        synchronized (events) {
            events.add(sb.toString());
        }
    }

    /** Waits for the first handler event holding every part, takes it off the list and answers it. */
    private String ev(String... parts) {
        // A one-element array so the lambda can hand the match back.
        String[] hit = new String[1];
        UnityLog.await(() -> {
            synchronized (events) {
                // The loop stops at the first match, so later duplicates stay queued; removing it
                // lets repeated ev calls with the same parts consume successive events in arrival
                // order.
                for (Iterator<String> it = events.iterator(); it.hasNext() && null == hit[0]; ) {
                    String e = it.next();
                    if (Arrays.stream(parts).allMatch(e::contains)) {
                        it.remove();
                        hit[0] = e;
                    }
                }
            }
            return null != hit[0];
        });
        // On timeout the message shows the parts sought and everything that did arrive.
        assertNotNull("no " + Arrays.toString(parts) + " in " + events, hit[0]);
        return hit[0];
    }

    /**
     * Counts main events only; inside Peer the name count resolves to Peer's own method over its
     * frames.
     */
    private int count(String part) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e.contains(part)).count();
        }
    }

    /** Runs a query with a handler of the given type; answers what onResult or onError got. */
    private static <T> Object query(Class<T> type, Consumer<T> run) {
        // The proxy stores the first argument of whichever method is called: the result list for
        // onResult, a JiverException for onError, so callers cast to what they expect.
        Object[] got = new Object[1];
        run.accept(proxy(type, (m, a) -> got[0] = a[0]));
        assertTrue(UnityLog.await(() -> null != got[0]));
        return got[0];
    }

    private int unread() {
        // The count arrives boxed as the first callback argument.
        return (Integer) query(MessagingUnreadCountQuery.MessagingUnreadCountQueryResult.class, h -> Jiver.queryMessagingUnreadCount().get(h));
    }

    private void connect(String user, String channelUrl) {
        Jiver.login(user, "Nick " + user, "img/" + user);
        Jiver.join(channelUrl);
        // Connect comes after login and join; the wait for onConnect naming the channel keeps
        // later steps from racing the connection.
        Jiver.connect(0);
        ev("onConnect", channelUrl);
    }

    /** A second user: REST through its own APIClient, frames through its own socket. */
    private class Peer {
        /**
         * Each peer has its own REST client, so its guest login does not touch Jiver's own
         * session.
         */
        final APIClient api = new APIClient(server.apiHost(), APP);
        /**
         * Copy-on-write because the socket's handler appends while the test thread streams over
         * the list.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        /**
         * The key from guestLogin, used to log the socket in.
         */
        final String key;
        /**
         * Created on the first listen and kept for later channels.
         */
        WSClient ws;

        Peer(String id) throws Exception {
            key = call(h -> api.guestLogin(id, "Nick " + id, "", "", "device", h)).get("key").getAsString();
        }

        /**
         * Turns the callback into a future: an error completes it exceptionally, so get throws and
         * fails the test; the wait is capped at ten seconds and the reply must be a JSON object.
         */
        JsonObject call(Consumer<APIClient.APIClientEventHandler> c) throws Exception {
            CompletableFuture<JsonElement> f = new CompletableFuture<>();
            c.accept((json, e) -> {
                if (null != e) f.completeExceptionally(e);
                else f.complete(json);
            });
            return f.get(10, TimeUnit.SECONDS).getAsJsonObject();
        }

        /** Joins a channel over REST (open channels) and subscribes the socket from its start. */
        long join(String url) throws Exception {
            // The REST join answers the channel's numeric id, which the socket frames need.
            long id = call(h -> api.channelJoin(url, h)).get("id").getAsLong();
            listen(id);
            return id;
        }

        void listen(long channelId) throws Exception {
            // The first listen opens the socket, waits for onOpen before sending anything, then
            // logs in before any join.
            if (null == ws) {
                CompletableFuture<Void> open = new CompletableFuture<>();
                ws = new WSClient(server.wsHost());
                ws.setEventHandler(proxy(WSClient.WSClientEventHandler.class, (m, a) -> {
                    if (m.equals("onOpen")) open.complete(null);
                    if (m.equals("onMessage")) frames.add((String) a[0]);
                }));
                ws.connect();
                open.get(10, TimeUnit.SECONDS);
                login();
            }
            assertTrue(ws.send(Command.bJoin(channelId, 0)));
            // The server handles one socket's frames in order: a login answered after the join
            // tells that the join is done, before another user's frames may reach the channel.
            login();
        }

        void login() {
            // count here is Peer's own, so this counts LOGI frames on the peer's socket; taking
            // the count before sending makes the wait look for a new answer, since listen logs in
            // twice on first use.
            int answers = count("LOGI");
            assertTrue(ws.send(Command.bLogin(key)));
            assertTrue(UnityLog.await(() -> count("LOGI") > answers));
        }

        void say(long channelId, String text) {
            // Waits for the server's echo of this message, matching the text in quotes as a JSON
            // string value, so the message is stored before the test goes on.
            assertTrue(ws.send(Command.bMessage(channelId, text, "", "", null)));
            await("MESG", "\"" + text + "\"");
        }

        void await(String... parts) {
            // The parts are the failure message.
            assertTrue(Arrays.toString(parts), UnityLog.await(() -> count(parts) > 0));
        }

        int count(String... parts) {
            // A frame matches only when it contains every part.
            return (int) frames.stream().filter(f -> Arrays.stream(parts).allMatch(f::contains)).count();
        }
    }

    private static String[] igawInit(String androidId) {
        String[] got = new String[2];
        // ANDROID_ID is written into the test settings before init, so each call sees the device
        // id given.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The callback must run before IGAWInit returns, as the assertions read got straight away.
        Jiver.IGAWInit(RuntimeEnvironment.getApplication(), (appId, userId) -> {
            got[0] = appId;
            got[1] = userId;
        });
        return got;
    }

    @Test
    public void igawInitReadsManifestAppIdAndFallsBackToDeviceHash() {
        String[] got = igawInit("device-a");
        assertEquals(APP, got[0]);
        // The user id must be 40 uppercase hex digits and differ when the device id differs.
        assertTrue(got[1], got[1].matches("[0-9A-F]{40}"));
        assertNotEquals(got[1], igawInit("device-b")[1]);
    }

    @Test
    public void connectReportsChannelAndLoginJoinNetworkFailuresTheirCodes() throws Exception {
        connect("ann", "lobby");

        // Three failures in turn: an unknown channel, then no server at all, then a server for
        // another app on the same ports.
        Jiver.join("nowhere");
        Jiver.connect();
        ev("onError", "11000");

        server.stop();
        Jiver.login("ann");
        Jiver.connect();
        ev("onError", "9000");

        // Replaces the stopped server so tearDown still has one to stop.
        server = new ChatServer("another-app", CHANNELS).start(httpPort, wsPort);
        Jiver.loginWithAccessToken("ann", "token");
        Jiver.connect();
        ev("onError", "10000");
    }

    @Test
    public void everyFrameKindReachesItsHandlerAndOnAllDataReceived() throws Exception {
        connect("ann", "lobby");
        Peer bob = new Peer("bob");
        long lobby = bob.join("lobby");

        // bob's message is echoed before the other frames go out; READ, TPST and TPEN carry the
        // times 5, 6 and 7, and every resulting event is told apart by bob's quoted id.
        bob.say(lobby, "hello ann");
        bob.ws.send(Command.bRead(lobby, 5));
        bob.ws.send(Command.bTypeStart(lobby, 6));
        bob.ws.send(Command.bTypeEnd(lobby, 7));
        bob.ws.send(Command.bFile(lobby, FileInfo.build("http://files/f.png", "f.png", "image/png", 3, "c1")));
        server.systemMessage("lobby", "maintenance at noon");
        server.broadcast("to everyone");

        ev("onMessageReceived", "hello ann", "\"bob\"");
        ev("onReadReceived", "\"bob\"");
        ev("onTypeStartReceived", "\"bob\"");
        ev("onTypeEndReceived", "\"bob\"");
        ev("onFileReceived", "f.png", "c1", "\"bob\"");
        ev("onSystemMessageReceived", "maintenance at noon");
        ev("onBroadcastMessageReceived", "to everyone");
        // Each pattern holds the type name right after the method name, so "Message" cannot match
        // the SystemMessage or BroadcastMessage lines.
        for (String type : "Message ReadStatus StartTyping EndTyping FileLink SystemMessage BroadcastMessage".split(" ")) {
            ev("onAllDataReceived " + type + " 1");
        }
    }

    @Test
    public void sendEchoesWithDataIdAndMentionsAndFailsWithoutSocket() throws Exception {
        connect("ann", "lobby");
        Peer bob = new Peer("bob");
        bob.join("lobby");

        // The echo to ann must carry the data and custom type, and bob must get the mention frame.
        Jiver.send("hi @bob", "payload", "u-7", Arrays.asList("bob"));
        ev("onMessageReceived", "hi @bob", "payload", "u-7", "\"ann\"");
        bob.await("MTIO", "hi @bob");

        Jiver.disconnect();
        Jiver.send("lost", "u-8");
        // The double space is the empty argument between the text and "u-8".
        ev("onMessageDelivery false lost  u-8");
    }

    @Test
    public void markAsReadIsBatchedIntoOneReadAndTypingMarksReachTheChannel() throws Exception {
        connect("ann", "lobby");
        Peer bob = new Peer("bob");
        bob.join("lobby");

        Jiver.markAsRead();
        Jiver.markAsRead();
        Jiver.markAsRead();
        ev("onReadReceived", "\"ann\"");
        // Asked after the READ went out, the typing mark leaves on a later timer round than any
        // second READ would have.
        Jiver.typeStart();
        Jiver.typeStart();
        bob.await("TPST", "\"ann\"");
        Jiver.typeEnd();
        bob.await("TPEN", "\"ann\"");
        assertEquals(1, bob.count("READ"));
        assertEquals(1, bob.count("TPST"));

        // An unknown channel url gives its own error code.
        Jiver.markAsRead("nowhere");
        ev("onError", "15100");
    }

    @Test
    public void uploadedFileIsServedAndSentToTheChannel() throws Exception {
        connect("ann", "lobby");
        // The name holds a space and a plus, so the upload has to carry such a name through.
        File file = File.createTempFile("a+b photo", ".png");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        Object[] got = new Object[2];
        Jiver.uploadFile(file, "image/png", 4, "cover", (info, e) -> {
            got[0] = info;
            got[1] = e;
        });
        assertTrue(UnityLog.await(() -> null != got[0]));
        FileInfo info = (FileInfo) got[0];
        // Fetching the returned URL must give back the exact bytes, so the server stores the
        // upload.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new URL(info.getUrl()).openStream().readAllBytes());

        Jiver.sendFile(info);
        ev("onFileReceived", info.getUrl(), "cover", "image/png");

        // With the file deleted, the upload must call back with an error; got[0] is still set from
        // before, so the wait is on got[1].
        assertTrue(file.delete());
        Jiver.uploadFile(file, "image/png", 4, "", (i, e) -> got[1] = e);
        assertTrue(UnityLog.await(() -> null != got[1]));
    }

    @Test
    public void messagingCallsGiveTheirEventsAndErrorCodes() throws Exception {
        // No connect: messaging runs over REST after login alone.
        Jiver.login("ann", "Ann");
        // Creating the peers registers bob and carol as guests, so they exist as targets.
        new Peer("bob");
        new Peer("carol");

        Jiver.startMessaging("bob");
        // The url of the one-to-one channel serves every later call.
        String url = field(ev("onMessagingStarted", "\"bob\""), "channel_url");
        Jiver.startMessaging(Arrays.asList("bob", "carol"));
        // The group channel lists ann too, as its starter.
        ev("onMessagingStarted", "\"bob\"", "\"carol\"", "\"ann\"");
        Jiver.inviteMessaging(url, "carol");
        ev("onMessagingUpdated", url, "\"carol\"");
        Jiver.hideMessaging(url);
        ev("onMessagingHidden", url);
        Jiver.endMessaging(url);
        ev("onMessagingEnded", url);
        Jiver.joinMessaging(url);
        ev("onMessagingStarted", url, "\"ann\"");
        Jiver.hideAllMessaging();
        ev("onAllMessagingHidden");
        Jiver.endAllMessaging();
        ev("onAllMessagingEnded");

        // Each call below must fail: an unknown user, an open channel given where a messaging
        // channel is expected, and url again after the calls above.
        Jiver.startMessaging("nobody");
        ev("onError", "14000");
        Jiver.joinMessaging("lobby");
        ev("onError", "14050");
        Jiver.inviteMessaging(url, "carol");
        ev("onError", "14150");
        Jiver.endMessaging(url);
        ev("onError", "14100");
        Jiver.hideMessaging("nowhere");
        ev("onError", "14200");
    }

    @Test
    public void memberListFollowsJoinAndLeave() throws Exception {
        connect("ann", "lobby");
        // Both users are in lobby, listed in join order with the names set as "Nick " plus the id.
        new Peer("bob").join("lobby");
        Object members = query(MemberListQuery.MemberListQueryResult.class, h -> Jiver.queryMemberList("lobby").next(h));
        assertEquals("ann bob", fields(members, "id"));
        assertEquals("Nick ann Nick bob", fields(members, "name"));

        // After ann leaves, one member is left.
        Jiver.leave("lobby");
        ev("onChannelLeft", "lobby");
        assertEquals(1, ((Collection<?>) query(MemberListQuery.MemberListQueryResult.class, h -> Jiver.queryMemberList("lobby").next(h))).size());

        // A second leave of the same channel gives its own error code.
        Jiver.leave("lobby");
        ev("onError", "16000");
    }

    @Test
    public void channelListPagesAndSearches() {
        // No login or connect is needed to list channels.
        ChannelListQuery query = Jiver.queryChannelList();
        query.setLimit(2);
        assertEquals("lobby games", fields(query(ChannelListQuery.ChannelListQueryResult.class, query::next), "channel_url"));
        // hasNext tells whether another page is left after each call to next.
        assertTrue(query.hasNext());
        assertEquals("music", fields(query(ChannelListQuery.ChannelListQueryResult.class, query::next), "channel_url"));
        assertFalse(query.hasNext());

        // The uppercase query still finds "music", so the search ignores case.
        assertEquals("music", fields(query(ChannelListQuery.ChannelListQueryResult.class, Jiver.queryChannelList("MUS")::next), "channel_url"));
    }

    @Test
    public void messageListNextPrevAndLoad() {
        connect("ann", "lobby");
        // Index 0 stays unused so ts[i] is the timestamp of message mi, read from its echo.
        long[] ts = new long[6];
        for (int i = 1; i <= 5; i++) {
            Jiver.send("m" + i);
            ts[i] = Long.parseLong(field(ev("onMessageReceived", "\"m" + i + "\""), "ts"));
        }
        Class<MessageListQuery.MessageListQueryResult> type = MessageListQuery.MessageListQueryResult.class;
        MessageListQuery query = Jiver.queryMessageList("lobby");
        // prev from Long.MAX_VALUE gives the newest two in ascending order; next from ts[1] leaves
        // m1 itself out.
        assertEquals("m4 m5", fields(query(type, h -> query.prev(Long.MAX_VALUE, 2, h)), "message"));
        assertEquals("m2 m3", fields(query(type, h -> query.next(ts[1], 2, h)), "message"));
        // load gives one message before ts[3], m3 itself and one after: m2 m3 m4.
        assertEquals("m2 m3 m4", fields(query(type, h -> query.load(ts[3], 1, 1, h)), "message"));
        // Only m1 is older than m2, so asking for five still starts at m1, showing prev leaves the
        // given timestamp out.
        List<?> models = (List<?>) query(type, h -> query.prev(ts[2], 5, h));
        assertEquals(ts[1], ((MessageModel) models.get(0)).getTimestamp());

        // An unknown channel comes back through onError as a JiverException.
        Object error = query(type, h -> Jiver.queryMessageList("nowhere").prev(Long.MAX_VALUE, 1, h));
        assertEquals(11000, ((JiverException) error).getCode());
    }

    @Test
    public void messagingChannelListAndUnreadCountFollowMessagesAndReadMarks() throws Exception {
        Jiver.login("ann");
        // A fresh user starts with no unread messages.
        assertEquals(0, unread());
        Peer bob = new Peer("bob");
        // bob starts the messaging channel with ann over REST, then subscribes his socket to its
        // id.
        JsonObject channel = bob.call(h -> bob.api.messagingStart(Arrays.asList("ann"), h));
        long id = channel.get("id").getAsLong();
        String url = channel.get("channel_url").getAsString();
        bob.listen(id);
        bob.say(id, "one");
        bob.say(id, "two");

        Object list = query(MessagingChannelListQuery.MessagingChannelListQueryResult.class, h -> Jiver.queryMessagingChannelList().next(h));
        assertEquals(url, fields(list, "channel_url"));
        // Each of bob's two messages counts as unread for ann.
        assertEquals("2", fields(list, "unread_message_count"));
        assertEquals(2, unread());

        Jiver.markAsRead(url);
        // Polled because the read mark takes effect some time after the call returns.
        assertTrue(UnityLog.await(() -> 0 == unread()));
        bob.say(id, "three");
        // Read without polling, since say has already waited for the server's echo.
        assertEquals(1, unread());
        Jiver.markAllAsRead();
        assertTrue(UnityLog.await(() -> 0 == unread()));
    }

    @Test
    public void notificationHandlerGetsMessagingUpdatesAndMentions() throws Exception {
        connect("ann", "lobby");
        // Notification callbacks go into the same events list as the event handler's.
        Jiver.registerNotificationHandler(proxy(JiverNotificationHandler.class, this::record));
        Peer bob = new Peer("bob");
        long lobby = bob.join("lobby");
        long id = bob.call(h -> bob.api.messagingStart(Arrays.asList("ann"), h)).get("id").getAsLong();
        bob.listen(id);

        bob.say(id, "ping ann");
        ev("onMessagingChannelUpdated", "ping ann");
        // A lobby message mentioning ann must reach the notification handler as a mention naming
        // the lobby.
        bob.ws.send(Command.bMessage(lobby, "hey @ann", "", "", Arrays.asList("ann")));
        assertEquals("lobby", field(ev("onMentionUpdated"), "channel_url"));
    }

    @Test
    public void unityModeForwardsEventsAndConnectsAfterTheNewestMessages() throws Exception {
        Peer bob = new Peer("bob");
        long lobby = bob.join("lobby");
        // Three messages are stored before ann ever connects.
        bob.say(lobby, "u1");
        bob.say(lobby, "u2");
        bob.say(lobby, "u3");

        Jiver.login("ann");
        Jiver.join("lobby");
        Jiver.setUnityResponder("Chat");
        // Only the newest two stored messages, u2 and u3, may come before the live u4.
        Jiver.connectForUnity(2);
        // Unity lines start with the responder name, an underscore and the method name.
        UnityLog.awaitLast("Chat._OnConnect");
        bob.say(lobby, "u4");
        UnityLog.awaitLast("\"u4\"");
        assertEquals("u2 u3 u4", UnityLog.all().stream().filter(l -> l.startsWith("Chat._OnMessageReceived "))
                .map(l -> field(l, "message")).collect(Collectors.joining(" ")));

        Jiver.queryChannelListForUnity();
        String list = UnityLog.awaitLast("Chat._OnQueryChannelList");
        // The list arrives as a JSON array after the method name.
        assertEquals(3, JsonParser.parseString(list.substring(list.indexOf('['))).getAsJsonArray().size());
        Jiver.joinMessaging("lobby");
        // Errors reach the responder as well, with the code the handler path gives for the same
        // call.
        assertNotNull(UnityLog.awaitLast("Chat._OnError 14050"));
    }

    @Test
    public void droppedSocketReconnectsAndGetsWhatWasSentMeanwhile() throws Exception {
        connect("ann", "lobby");
        Peer bob = new Peer("bob");
        long lobby = bob.join("lobby");
        Jiver.send("before");
        ev("onMessageReceived", "before");

        // The server closes ann's socket; bob's next message must still arrive.
        server.drop("ann");
        bob.say(lobby, "meanwhile");
        ev("onMessageReceived", "meanwhile");
        // ev took the only "before" off the list, so any replay would show here; no onConnect may
        // be raised for the reconnect.
        assertEquals(0, count("before"));
        assertEquals(0, count("onConnect"));

        // After a plain connect(), too, a reconnect resumes from the newest message seen.
        Jiver.disconnect();
        Jiver.connect();
        ev("onConnect", "lobby");
        bob.say(lobby, "after");
        ev("onMessageReceived", "after");
        server.drop("ann");
        bob.say(lobby, "again");
        ev("onMessageReceived", "again");
    }

    /** Answers one HTTP request with a body that is not JSON. */
    private static void answerGarbage(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        int length = 0;
        // Reads headers up to the blank line; "content-length:" is 15 characters, so the rest of
        // the line is the number.
        for (String line; null != (line = in.readLine()) && !line.isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        // Takes the body off the socket before answering.
        in.read(new char[length]);
        // A well-formed 200 response whose 8-byte body is not JSON, then the socket closes.
        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\nnot json".getBytes(StandardCharsets.UTF_8));
        s.close();
    }

    @Test
    public void cancelAllDropsPendingCallsAndAnUnreadableReplyIs9010() throws Exception {
        // A plain socket takes the HTTP port so the test decides when and how requests are
        // answered.
        server.stop();
        Object[] got = new Object[2];
        Thread replier;
        try (ServerSocket host = new ServerSocket()) {
            // Lets the bind succeed while the stopped server's port still lingers.
            host.setReuseAddress(true);
            host.bind(new InetSocketAddress("127.0.0.1", httpPort));
            Jiver.queryChannelList().next(proxy(ChannelListQuery.ChannelListQueryResult.class, (m, a) -> got[0] = a[0]));
            // The first request is accepted but not answered before cancelAll runs.
            Socket first = host.accept();
            Jiver.cancelAll();
            replier = new Thread(() -> {
                try {
                    // Answers the held first socket and then each new one; the loop ends when
                    // closing host makes accept throw.
                    for (Socket s = first; ; s = host.accept()) answerGarbage(s);
                } catch (IOException e) {
                    // host closed
                }
            });
            replier.start();

            // A request made after cancelAll must still go out and get an answer.
            Jiver.queryChannelList().next(proxy(ChannelListQuery.ChannelListQueryResult.class, (m, a) -> got[1] = a[0]));
            assertTrue(UnityLog.await(() -> null != got[1]));
        }
        // The unreadable body gives 9010, while the cancelled call never gets a callback even
        // though its socket was answered too.
        assertEquals(9010, ((JiverException) got[1]).getCode());
        assertNull(got[0]);
        // The port is free once the thread blocked in accept() has left it.
        replier.join(10000);
        // Restarted on the same ports so tearDown has a server and the next test finds the hosts
        // it expects.
        server = new ChatServer(APP, CHANNELS).start(httpPort, wsPort);
    }
}
