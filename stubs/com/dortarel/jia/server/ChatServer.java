/*
 * Stands in for the chat service that com.dortarel.jia talks to: its REST host (APIClient's
 * POST /v1/{route} calls, on the JDK's com.sun.net.httpserver) and its socket host (WSClient's
 * frames, on Java-WebSocket's WebSocketServer). One app id, the open channels given at start, and
 * everything else (users, keys, members, messaging channels, messages, read times, uploaded files)
 * kept in memory. It speaks the wire format that APIClient, WSClient and the models share.
 * Run: ChatServer HTTP_PORT WS_PORT APP_ID CHANNEL_URL...; admin lines on stdin:
 * "sysm CHANNEL_URL text" sends a system message, "brdm text" a broadcast to every open channel.
 */
package com.dortarel.jia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds all chat state in one object and serves it on both hosts. REST requests go through handle,
 * which parses the form body (or, for upload_file, the query string) and calls route while holding
 * the server's lock. Socket frames go through frame, which takes the same lock, so the two paths
 * never interleave. Each stored message gets a strictly rising timestamp from tick and is pushed
 * to the channel's joined sockets, and in messaging channels an MCUP notice also goes to every
 * member's sockets. A socket must send LOGI with a key from guest_login before its other frames
 * are acted on.
 */
public class ChatServer {
    /** Channel, message and file ids, unique over every server in this process, as a service's are. */
    private static final AtomicLong IDS = new AtomicLong();
    /** The error code each route answers with when it refuses a call. */
    private static final Map<String, Integer> ROUTES = new HashMap<>();
    static {
        String codes = "guest_login 10000 channel_list 13000 channel_join 11000 channel_leave 16000 member_list 11000 "
                + "message_list 11000 mark_as_read 15100 mark_all_as_read 15200 messaging_start 14000 messaging_join 14050 "
                + "messaging_invite 14150 messaging_end 14100 messaging_end_all 14110 messaging_hide 14200 messaging_hide_all 14210 "
                + "messaging_info 14000 messaging_info_message_only 14000 messaging_list 14000 messaging_unread_count 14000 upload_file 12000";
        String[] t = codes.split(" ");
        for (int i = 0; i < t.length; i += 2) ROUTES.put(t[i], Integer.parseInt(t[i + 1]));
    }

    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static class User {
        String id, name, image, device, key;
        JsonObject json() { return obj("id", id, "name", name, "image", image); }
    }

    private static class Frame {
        final long ts; final String sender, text;
        Frame(long ts, String sender, String text) { this.ts = ts; this.sender = sender; this.text = text; }
    }

    private static class Chan {
        long id, created; String url, name; boolean messaging;
        final Map<String, Long> members = new LinkedHashMap<>(), read = new HashMap<>();
        final Set<String> hidden = new HashSet<>();
        final List<Frame> frames = new ArrayList<>();
        final Set<WebSocket> subs = new HashSet<>();
        long lastActivity() { return frames.isEmpty() ? created : frames.get(frames.size() - 1).ts; }
    }

    private final String appId;
    private final Map<String, User> users = new HashMap<>(), keys = new HashMap<>();
    private final Map<String, Chan> chans = new LinkedHashMap<>();
    private final Map<Long, Chan> byId = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long lastTs;
    private HttpServer http;
    private Socket ws;
    private ExecutorService pool;

    public ChatServer(String appId, String... channelUrls) {
        this.appId = appId;
        for (String url : channelUrls) newChan(url, url, false);
    }

    /** Listens on 127.0.0.1; a port of 0 picks a free one (see httpPort(), wsPort()). */
    public ChatServer start(int httpPort, int wsPort) throws Exception {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ChatServer"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        ws = new Socket(new InetSocketAddress("127.0.0.1", wsPort));
        ws.start();
        ws.started.get(10, TimeUnit.SECONDS);
        return this;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(5000);
        pool.shutdownNow();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int wsPort() { return ws.getPort(); }
    public String apiHost() { return "http://127.0.0.1:" + httpPort(); }
    public String wsHost() { return "ws://127.0.0.1:" + wsPort(); }

    /** Admin: a system message in one channel. */
    public synchronized void systemMessage(String channelUrl, String text) {
        Chan c = chans.get(channelUrl);
        if (null != c) store(c, "SYSM", obj("message", text), null);
    }

    /** Admin: a broadcast message in every open channel. */
    public synchronized void broadcast(String text) {
        for (Chan c : new ArrayList<>(chans.values())) if (!c.messaging) store(c, "BRDM", obj("message", text), null);
    }

    /** Admin: resets every socket of the user (TCP RST), as a dropped network does. */
    public synchronized void drop(String userId) {
        for (WebSocket w : ws.getConnections()) {
            User u = w.getAttachment();
            if (null == u || !u.id.equals(userId)) continue;
            w.setAttachment(null);
            for (Chan c : chans.values()) c.subs.remove(w);
            try {
                SocketChannel ch = (SocketChannel) ((WebSocketImpl) w).getChannel();
                ch.setOption(StandardSocketOptions.SO_LINGER, 0);
                ch.close();
                ((WebSocketImpl) w).getSelectionKey().selector().wakeup();
            } catch (Exception e) {
                w.closeConnection(1006, "dropped");
            }
        }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], null == v ? "" : v.toString());
        }
        return o;
    }

    private long tick() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    private Chan newChan(String url, String name, boolean messaging) {
        Chan c = new Chan();
        c.id = IDS.incrementAndGet();
        c.url = null != url ? url : "messaging_" + c.id;
        c.name = name;
        c.messaging = messaging;
        c.created = tick();
        chans.put(c.url, c);
        byId.put(c.id, c);
        return c;
    }

    private JsonObject json(Chan c) {
        return obj("id", c.id, "channel_url", c.url, "name", c.name, "member_count", c.members.size(), "created_at", c.created);
    }

    /** A messaging channel as the user sees it. */
    private JsonObject json(Chan c, User u) {
        JsonObject o = json(c);
        JsonArray members = new JsonArray();
        for (String id : c.members.keySet()) members.add(users.get(id).json());
        o.add("members", members);
        o.addProperty("last_message", c.frames.isEmpty() ? "" : c.frames.get(c.frames.size() - 1).text);
        o.addProperty("unread_message_count", unread(c, u));
        Long joined = c.members.get(u.id);
        o.addProperty("message_count_since_joined", null == joined ? 0 : c.frames.stream().filter(f -> f.ts >= joined).count());
        return o;
    }

    private int unread(Chan c, User u) {
        Long since = c.read.getOrDefault(u.id, c.members.get(u.id));
        if (null == since) return 0;
        return (int) c.frames.stream().filter(f -> f.ts > since && !u.id.equals(f.sender)).count();
    }

    private void store(Chan c, String cmd, JsonObject o, User sender) {
        o.addProperty("msg_id", IDS.incrementAndGet());
        o.addProperty("channel_id", c.id);
        o.addProperty("channel_url", c.url);
        o.addProperty("ts", tick());
        if (null != sender) o.add("user", sender.json());
        Frame f = new Frame(o.get("ts").getAsLong(), null == sender ? null : sender.id, cmd + o);
        c.frames.add(f);
        for (WebSocket w : c.subs) send(w, f.text);
        if (c.messaging) {
            c.hidden.clear();
            changed(c, true);
        }
    }

    private void changed(Chan c, boolean messageUpdate) {
        String mcup = "MCUP" + obj("channel_id", c.id, "message_update", messageUpdate);
        for (String id : c.members.keySet()) sendTo(id, mcup);
    }

    private void sendTo(String userId, String text) {
        for (WebSocket w : ws.getConnections()) {
            User u = w.getAttachment();
            if (null != u && u.id.equals(userId)) send(w, text);
        }
    }

    private static void send(WebSocket w, String text) {
        try {
            w.send(text + "\n");
        } catch (RuntimeException e) {
            // A socket closing meanwhile misses the frame, as on a real network.
        }
    }

    /** One socket frame from a client. */
    private synchronized void frame(WebSocket w, String text) {
        String t = text.trim();
        String cmd = t.substring(0, 4);
        JsonObject o = JsonParser.parseString(t.substring(4)).getAsJsonObject();
        User u = w.getAttachment();
        if (cmd.equals("LOGI")) {
            User k = keys.get(o.get("key").getAsString());
            w.setAttachment(k);
            if (null == k) {
                send(w, "LOGI" + obj("error", true, "code", 10000));
                w.close();
            } else {
                send(w, "LOGI" + obj("user", k.json()));
            }
            return;
        }
        Chan c = o.has("channel_id") ? byId.get(o.get("channel_id").getAsLong()) : null;
        if (null == u || null == c || !c.members.containsKey(u.id)) return;
        switch (cmd) {
            case "JOIN":
                c.subs.add(w);
                long last = o.get("last_ts").getAsLong();
                for (Frame f : c.frames) if (f.ts > last) send(w, f.text);
                break;
            case "MESG":
                JsonArray mentioned = o.has("mentioned") ? o.getAsJsonArray("mentioned") : new JsonArray();
                JsonObject m = obj("message", o.get("message"), "data", o.get("data"), "tid", o.get("tid"), "mentioned", mentioned);
                store(c, cmd, m, u);
                JsonObject mention = obj("channel_id", c.id, "channel_url", c.url, "msg_id", m.get("msg_id"),
                        "message", m.get("message"), "ts", m.get("ts"), "user", u.json());
                for (JsonElement id : mentioned) sendTo(id.getAsString(), "MTIO" + mention);
                break;
            case "FILE":
                store(c, cmd, obj("url", o.get("url"), "name", o.get("name"), "type", o.get("type"),
                        "size", o.get("size"), "custom", o.get("custom")), u);
                break;
            case "READ":
                c.read.put(u.id, tick());
                // fall through: relayed like the typing marks
            case "TPST":
            case "TPEN":
                String relay = cmd + obj("channel_id", c.id, "channel_url", c.url, "time", o.get("time"), "user", u.json());
                for (WebSocket s : c.subs) send(s, relay);
                break;
            default:
                break;
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        if (null == s || s.isEmpty()) return p;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        // Raw: a file is stored under its url-encoded path, and the routes hold no escapes.
        String path = ex.getRequestURI().getRawPath();
        byte[] out;
        String type = "application/json";
        int status = 200;
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (this) {
            if (path.startsWith("/files/") && files.containsKey(path)) {
                out = files.get(path);
                type = "application/octet-stream";
            } else if (path.startsWith("/v1/") && ROUTES.containsKey(path.substring(4))) {
                String route = path.substring(4);
                boolean upload = route.equals("upload_file");
                Map<String, String> p = form(upload ? ex.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8));
                JsonObject reply;
                try {
                    reply = route(route, p, body, ex.getRequestHeaders().getFirst("Host"));
                } catch (Fail f) {
                    reply = obj("error", true, "code", f.code, "message", f.getMessage());
                } catch (RuntimeException e) {
                    reply = obj("error", true, "code", ROUTES.get(route), "message", "bad request: " + e);
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                out = obj("error", true, "code", 0, "message", "no such route").toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void check(boolean ok, int code, String message) {
        if (!ok) throw new Fail(code, message);
    }

    private static int num(Map<String, String> p, String name, int empty) {
        String v = p.get(name);
        return null == v || v.isEmpty() ? empty : Integer.parseInt(v);
    }

    /** One page of items: {"page", "next", name: [...]}; pages count from 1. */
    private static JsonObject page(Map<String, String> p, List<JsonObject> items, String name) {
        int page = Math.max(1, num(p, "page", 1)), limit = num(p, "limit", 30);
        if (limit <= 0) limit = 30;
        int from = Math.min((page - 1) * limit, items.size()), to = Math.min(from + limit, items.size());
        JsonArray a = new JsonArray();
        for (JsonObject o : items.subList(from, to)) a.add(o);
        return obj("page", page, "next", to < items.size() ? page + 1 : 0, name, a);
    }

    private List<User> guests(Map<String, String> p, int code) {
        List<User> list = new ArrayList<>();
        for (JsonElement id : JsonParser.parseString(p.get("guest_ids")).getAsJsonArray()) {
            User g = users.get(id.getAsString());
            check(null != g, code, "unknown user " + id);
            list.add(g);
        }
        check(!list.isEmpty(), code, "no guests");
        return list;
    }

    private JsonObject route(String r, Map<String, String> p, byte[] body, String host) {
        int code = ROUTES.get(r);
        check(appId.equals(p.get("app_id")), 10000, "unknown app id");
        String q = p.getOrDefault("query", "").toLowerCase();
        if (r.equals("guest_login")) {
            String id = p.getOrDefault("user_id", "");
            check(!id.isEmpty(), code, "no user id");
            User u = users.computeIfAbsent(id, k -> new User());
            u.id = id;
            u.name = p.getOrDefault("nickname", "");
            u.image = p.getOrDefault("image_url", "");
            u.device = p.getOrDefault("device_id", "");
            if (null == u.key) {
                u.key = UUID.randomUUID().toString();
                keys.put(u.key, u);
            }
            return obj("key", u.key, "user", u.json());
        }
        if (r.equals("channel_list")) {
            List<JsonObject> list = new ArrayList<>();
            for (Chan c : chans.values()) if (!c.messaging && c.name.toLowerCase().contains(q)) list.add(json(c));
            return page(p, list, "channels");
        }
        Chan c = chans.get(p.getOrDefault("channel_url", ""));
        if (p.containsKey("channel_id")) c = byId.get(Long.parseLong(p.get("channel_id")));
        if (r.equals("member_list")) {
            check(null != c, code, "no such channel");
            List<JsonObject> list = new ArrayList<>();
            for (String id : c.members.keySet()) if (users.get(id).name.toLowerCase().contains(q)) list.add(users.get(id).json());
            return page(p, list, "members");
        }
        User u = keys.get(p.getOrDefault("key", ""));
        check(null != u, 10000, "login first");
        if (r.equals("upload_file")) {
            String path = "/files/" + IDS.incrementAndGet() + "/" + URLEncoder.encode(p.getOrDefault("name", "file"), StandardCharsets.UTF_8);
            files.put(path, body);
            return obj("url", "http://" + host + path, "name", p.get("name"), "type", p.get("type"), "size", body.length);
        }
        if (r.equals("mark_all_as_read") || r.endsWith("_all") || r.equals("messaging_list") || r.equals("messaging_unread_count")) {
            JsonArray list = new JsonArray();
            int unread = 0;
            List<Chan> mine = new ArrayList<>();
            for (Chan m : chans.values()) if (m.members.containsKey(u.id) && (m.messaging || r.equals("mark_all_as_read"))) mine.add(m);
            mine.sort(Comparator.comparingLong(Chan::lastActivity).reversed());
            for (Chan m : mine) {
                if (r.equals("mark_all_as_read")) m.read.put(u.id, tick());
                if (r.equals("messaging_end_all")) leave(m, u);
                if (r.equals("messaging_hide_all")) m.hidden.add(u.id);
                if (r.equals("messaging_list") && !m.hidden.contains(u.id)) list.add(json(m, u));
                unread += unread(m, u);
            }
            return r.equals("messaging_list") ? obj("channels", list) : r.equals("messaging_unread_count") ? obj("unread_message_count", unread) : obj();
        }
        if (r.equals("messaging_start")) {
            List<User> members = guests(p, code);
            members.add(0, u);
            StringBuilder name = new StringBuilder();
            for (User m : members) name.append(name.length() > 0 ? ", " : "").append(m.name);
            c = newChan(null, name.toString(), true);
            for (User m : members) c.members.putIfAbsent(m.id, tick());
            changed(c, false);
            return json(c, u);
        }
        check(null != c, code, "no such channel");
        switch (r) {
            case "channel_join":
                check(!c.messaging, code, "not an open channel");
                c.members.putIfAbsent(u.id, tick());
                return json(c);
            case "channel_leave":
                check(c.members.remove(u.id) != null, code, "not a member");
                return json(c);
            case "message_list":
                long ts = Long.parseLong(p.get("timestamp"));
                int prev = num(p, "prev_limit", 0), next = num(p, "next_limit", 0);
                boolean inclusive = Boolean.parseBoolean(p.get("inclusive"));
                List<Frame> before = new ArrayList<>(), at = new ArrayList<>(), after = new ArrayList<>();
                for (Frame f : c.frames) (f.ts < ts ? before : f.ts > ts ? after : at).add(f);
                List<Frame> picked = new ArrayList<>(before.subList(Math.max(0, before.size() - prev), before.size()));
                if (inclusive) picked.addAll(at);
                picked.addAll(after.subList(0, Math.min(next, after.size())));
                JsonArray messages = new JsonArray();
                for (Frame f : picked) messages.add(f.text);
                return obj("messages", messages);
            case "mark_as_read":
                c.read.put(u.id, tick());
                return obj();
            default:
                break;
        }
        check(c.messaging, code, "not a messaging channel");
        boolean member = c.members.containsKey(u.id);
        switch (r) {
            case "messaging_join":
                c.hidden.remove(u.id);
                if (!member) {
                    c.members.put(u.id, tick());
                    changed(c, false);
                }
                break;
            case "messaging_invite":
                check(member, code, "not a member");
                for (User g : guests(p, code)) c.members.putIfAbsent(g.id, tick());
                changed(c, false);
                break;
            case "messaging_end":
                check(member, code, "not a member");
                leave(c, u);
                break;
            case "messaging_hide":
                check(member, code, "not a member");
                c.hidden.add(u.id);
                break;
            case "messaging_info_message_only":
                check(member, code, "not a member");
                return obj("last_message", json(c, u).get("last_message"), "unread_message_count", unread(c, u));
            default:
                check(member, code, "not a member");
                break;
        }
        return json(c, u);
    }

    private void leave(Chan c, User u) {
        c.members.remove(u.id);
        c.read.remove(u.id);
        c.hidden.remove(u.id);
        changed(c, false);
    }

    private class Socket extends WebSocketServer {
        final CompletableFuture<Void> started = new CompletableFuture<>();

        Socket(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override public void onOpen(WebSocket w, ClientHandshake handshake) { }
        @Override
        public void onMessage(WebSocket w, String message) {
            try {
                frame(w, message);
            } catch (RuntimeException e) {
                // A frame that doesn't parse is dropped.
            }
        }
        @Override public void onStart() { started.complete(null); }

        @Override
        public void onClose(WebSocket w, int code, String reason, boolean remote) {
            synchronized (ChatServer.this) {
                for (Chan c : chans.values()) c.subs.remove(w);
            }
        }

        @Override
        public void onError(WebSocket w, Exception e) {
            if (null == w) started.completeExceptionally(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ChatServer HTTP_PORT WS_PORT APP_ID [CHANNEL_URL...]");
            System.exit(2);
        }
        String[] urls = java.util.Arrays.copyOfRange(args, 3, args.length);
        ChatServer s = new ChatServer(args[2], urls).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("ChatServer app " + args[2] + ": REST " + s.apiHost() + ", socket " + s.wsHost() + ", channels " + String.join(" ", urls));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; null != (line = in.readLine()); ) {
            String[] w = line.trim().split(" ", 3);
            if (w[0].equals("sysm") && w.length == 3) s.systemMessage(w[1], w[2]);
            else if (w[0].equals("brdm") && w.length > 1) s.broadcast(line.trim().substring(5));
        }
        Thread.currentThread().join();
    }
}
