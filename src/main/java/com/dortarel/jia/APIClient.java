/*
 * Turns each public method's arguments into an ordered form map, queues it as a Call on a thread
 * pool, and lets Call.run send it through request and hand the outcome to the caller's handler.
 * The pending set is shared by the caller's thread, which adds calls and cancels them, and the
 * pool threads, which remove their own call before answering. The key is read when a call is
 * built, not when it is sent. So guestLogin must have answered before other calls are posted, or
 * those calls go out with the app id alone.
 */
package com.dortarel.jia;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * REST client of the chat service. Every call is a POST to {host}/v1/{route} with a form body that
 * carries the app id and, once guestLogin has answered, the user's key. Calls run on a pool of
 * daemon threads; the reply reaches the handler on that thread, as JSON or as a JiverException.
 */
public class APIClient {

    /**
     * e is null when the call succeeded; json is null whenever request threw.
     */
    public interface APIClientEventHandler {
        void onResult(JsonElement json, JiverException e);
    }

    /**
     * Both timeouts are in milliseconds: 10 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private final String mHost;
    private final String mAppId;
    /**
     * Volatile because a pool thread writes it in Call.run while caller threads read it in params.
     */
    private volatile String mKey;

    /**
     * Calls not yet answered. A call whose entry is gone when its reply arrives was cancelled, and
     * its handler is not called.
     */
    private final Set<Call> mPending = new HashSet<Call>();

    /**
     * A cached pool starts a new thread when none is idle, so calls run at once and side by side,
     * and their replies can come back in any order. Daemon threads don't keep the JVM alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "APIClient");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Call does not override equals, so the pending set tells calls apart by identity. Two calls
     * to the same route are two entries.
     */
    private class Call implements Runnable {
        final String route;
        final Map<String, String> params;
        final File file;
        final APIClientEventHandler handler;

        Call(String route, Map<String, String> params, File file, APIClientEventHandler handler) {
            this.route = route;
            this.params = params;
            this.file = file;
            this.handler = handler;
        }

        @Override
        public void run() {
            JsonElement json = null;
            JiverException error = null;
            try {
                json = request(this);
                // The key is stored before the handler runs, so calls posted from the guestLogin
                // handler already carry it. A reply without "key" throws a NullPointerException
                // here, which becomes ERR_DATA_PARSING.
                if ("guest_login".equals(route)) {
                    mKey = json.getAsJsonObject().get("key").getAsString();
                }
            } catch (JiverException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new JiverException(Error.ERR_DATA_PARSING, e);
            }

            // A cancel stops only this answer. The HTTP request has already gone out, and a
            // guest_login key is stored even if that call was cancelled.
            synchronized (mPending) {
                if (!mPending.remove(this)) {
                    return;
                }
            }

            if (null != handler) {
                handler.onResult(json, error);
            }
        }
    }

    public APIClient(String host, String appId) {
        mHost = host;
        mAppId = appId;
    }

    public void guestLogin(String userId, String nickname, String imageUrl, String accessToken, String deviceId, APIClientEventHandler handler) {
        post("guest_login", handler, "user_id", userId, "nickname", nickname, "image_url", imageUrl, "access_token", accessToken, "device_id", deviceId);
    }

    public void channelList(int page, String query, int limit, APIClientEventHandler handler) {
        post("channel_list", handler, "page", String.valueOf(page), "query", query, "limit", String.valueOf(limit));
    }

    public void channelJoin(String channelUrl, APIClientEventHandler handler) {
        post("channel_join", handler, "channel_url", channelUrl);
    }

    public void channelLeave(String channelUrl, APIClientEventHandler handler) {
        post("channel_leave", handler, "channel_url", channelUrl);
    }

    public void memberList(String channelUrl, int page, String query, int limit, APIClientEventHandler handler) {
        post("member_list", handler, "channel_url", channelUrl, "page", String.valueOf(page), "query", query, "limit", String.valueOf(limit));
    }

    public void messageList(String channelUrl, long timestamp, int prevLimit, int nextLimit, boolean inclusive, APIClientEventHandler handler) {
        post("message_list", handler, "channel_url", channelUrl, "timestamp", String.valueOf(timestamp),
                "prev_limit", String.valueOf(prevLimit), "next_limit", String.valueOf(nextLimit), "inclusive", String.valueOf(inclusive));
    }

    public void markAsRead(String channelUrl, APIClientEventHandler handler) {
        post("mark_as_read", handler, "channel_url", channelUrl);
    }

    public void markAllAsRead(APIClientEventHandler handler) {
        post("mark_all_as_read", handler);
    }

    public void messagingStart(Collection<String> guestIds, APIClientEventHandler handler) {
        post("messaging_start", handler, "guest_ids", toJsonArray(guestIds));
    }

    public void messagingJoin(String channelUrl, APIClientEventHandler handler) {
        post("messaging_join", handler, "channel_url", channelUrl);
    }

    public void messagingInvite(String channelUrl, Collection<String> guestIds, APIClientEventHandler handler) {
        post("messaging_invite", handler, "channel_url", channelUrl, "guest_ids", toJsonArray(guestIds));
    }

    public void messagingEnd(String channelUrl, APIClientEventHandler handler) {
        post("messaging_end", handler, "channel_url", channelUrl);
    }

    public void messagingEndAll(APIClientEventHandler handler) {
        post("messaging_end_all", handler);
    }

    public void messagingHide(String channelUrl, APIClientEventHandler handler) {
        post("messaging_hide", handler, "channel_url", channelUrl);
    }

    public void messagingHideAll(APIClientEventHandler handler) {
        post("messaging_hide_all", handler);
    }

    public void messagingInfo(long channelId, APIClientEventHandler handler) {
        post("messaging_info", handler, "channel_id", String.valueOf(channelId));
    }

    public void messagingInfoMessageOnly(long channelId, APIClientEventHandler handler) {
        post("messaging_info_message_only", handler, "channel_id", String.valueOf(channelId));
    }

    public void messagingList(APIClientEventHandler handler) {
        post("messaging_list", handler);
    }

    public void messagingUnreadCount(APIClientEventHandler handler) {
        post("messaging_unread_count", handler);
    }

    /**
     * Sends the file's bytes as the body; name and type go in the query string.
     */
    public void uploadFile(File file, APIClientEventHandler handler) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // For example, "photo.png" gives "image/png". A name the JDK can't map gives
        // application/octet-stream. params still adds app_id and key in front.
        Map<String, String> params = params("name", file.getName(), "type", null != type ? type : "application/octet-stream");
        enqueue(new Call("upload_file", params, file, handler));
    }

    /**
     * Drops the pending messaging-list calls; their handlers are never called.
     */
    public void messagingListCancel() {
        synchronized (mPending) {
            // Loops over a copy so that entries can be removed from mPending during the loop.
            for (Call call : new ArrayList<Call>(mPending)) {
                if ("messaging_list".equals(call.route)) {
                    mPending.remove(call);
                }
            }
        }
    }

    /**
     * Drops every pending call; their handlers are never called. The key is kept.
     */
    public void cancelAll() {
        synchronized (mPending) {
            mPending.clear();
        }
    }

    /**
     * For example, ["a", "b"] becomes the text ["a","b"], and null or an empty collection becomes
     * []. The result is sent as one form value.
     */
    private static String toJsonArray(Collection<String> values) {
        JsonArray array = new JsonArray();
        if (null != values) {
            for (String v : values) {
                array.add(v);
            }
        }
        return new Gson().toJson(array);
    }

    /**
     * Keeps insertion order: app_id, then key, then the pairs. A null value is sent as an empty
     * string. With an odd count the last name is dropped, and a repeated name keeps its last
     * value.
     */
    private Map<String, String> params(String... pairs) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_id", mAppId);
        if (null != mKey) {
            params.put("key", mKey);
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], null != pairs[i + 1] ? pairs[i + 1] : "");
        }
        return params;
    }

    private void post(String route, APIClientEventHandler handler, String... pairs) {
        enqueue(new Call(route, params(pairs), null, handler));
    }

    /**
     * The call joins the set before it can run. Otherwise a fast reply would miss its entry in
     * run, and its handler would be skipped.
     */
    private void enqueue(Call call) {
        synchronized (mPending) {
            mPending.add(call);
        }
        mExecutor.execute(call);
    }

    /**
     * For example, {app_id: "a b", key: "k"} becomes "app_id=a+b&key=k", and an empty map becomes
     * "". Every value must be non-null, which params ensures.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Answers the reply's JSON object. A failed connection is ERR_NETWORK, a reply that is not a
     * JSON object ERR_DATA_PARSING, and an error reply its own code.
     */
    private JsonElement request(Call call) throws JiverException {
        String body;
        int status;
        try {
            String form = encode(call.params);
            // An upload's body carries the file's bytes, so its form goes in the query string, as
            // in {host}/v1/upload_file?app_id=…&name=…&type=….
            String url = mHost + "/v1/" + call.route + (null != call.file ? "?" + form : "");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (null != call.file) {
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }

                OutputStream out = conn.getOutputStream();
                try {
                    if (null != call.file) {
                        InputStream in = new FileInputStream(call.file);
                        try {
                            copy(in, out);
                        } finally {
                            in.close();
                        }
                    } else {
                        out.write(form.getBytes("UTF-8"));
                    }
                } finally {
                    out.close();
                }

                status = conn.getResponseCode();
                // A status of 400 or more is read from the error stream, which can be null. Then
                // the body stays empty.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (null != in) {
                    try {
                        copy(in, bytes);
                    } finally {
                        in.close();
                    }
                }
                body = bytes.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new JiverException(Error.ERR_NETWORK, e);
        }

        JsonElement json;
        try {
            // A body that doesn't parse becomes null, so it falls into the unreadable case below.
            json = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            json = null;
        }

        // If the body is not an object, the status decides the error. For example, 502 with an
        // HTML page gives ERR_NETWORK "HTTP 502", while 200 with bad text gives ERR_DATA_PARSING.
        if (null == json || !json.isJsonObject()) {
            if (status != HttpURLConnection.HTTP_OK) {
                throw new JiverException(Error.ERR_NETWORK, "HTTP " + status);
            }
            throw new JiverException(Error.ERR_DATA_PARSING, "Unreadable reply: " + body);
        }

        JsonObject obj = json.getAsJsonObject();
        // Once the body is an object, only its error field decides the outcome, not the status. A
        // missing code becomes ERR_GENERAL and a missing message becomes "".
        if (obj.has("error") && obj.get("error").isJsonPrimitive() && obj.get("error").getAsBoolean()) {
            int code = obj.has("code") ? obj.get("code").getAsInt() : Error.ERR_GENERAL;
            String message = obj.has("message") ? obj.get("message").getAsString() : "";
            throw new JiverException(code, message);
        }

        return obj;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read gives -1 at end of stream, which ends the loop. The buffer is never empty, so read
        // never returns 0 here.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
