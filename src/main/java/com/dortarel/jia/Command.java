/*
 * Builds and parses the text frames for the socket protocol. Each frame is a four-character
 * command name, then a JSON payload, then a newline. The static b* factories fill a Gson
 * JsonObject with the fields for one command and wrap it. The String constructor and parse() go
 * the other way, splitting a received line back into command and payload.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.FileInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

public class Command {
    /**
     * One Gson instance is shared by all Commands and is used only to serialize payloads in the
     * JsonElement constructor.
     */
    private static Gson gson = new Gson();

    private String command;
    private String payload;

    public Command(String message) {
        decode(message);
    }

    public Command(String command, String payload) {
        this.command = command;
        this.payload = payload;
    }
    /**
     * Serializes the payload to compact JSON at construction, so later changes to the JsonElement
     * do not change this Command.
     */
    public Command(String command, JsonElement payload) {
        this(command, gson.toJson(payload));
    }

    /**
     * For example, bRead(5, 100) encodes as READ{"channel_id":5,"time":100} followed by "\n".
     */
    public String encode() {
        return command + payload + "\n";
    }

    private void decode(String message) {
        /**
         *  커맨드는 4바이트로.
         */
        String t = message.trim();
        // trim() first removes the newline that encode() appends, so parsing an encoded frame
        // gives back the same command and payload. If the trimmed text is shorter than four
        // characters, substring throws StringIndexOutOfBoundsException.
        command = t.substring(0, 4);
        payload = t.substring(4);
    }

    public String getCommand() { return command; };
    public String getPayload() { return payload; };
    /**
     * Parses the stored payload string again on every call rather than caching the result.
     */
    public JsonElement getJsonElement() { return new JsonParser().parse(getPayload()); };


    public static Command parse(String message) {
        return new Command(message);
    }

    /* Command => server */

    public static Command bLogin(String accessToken) {
        JsonObject payload = new JsonObject();
        payload.addProperty("key", accessToken);
        return new Command("LOGI", payload);
    }

    public static Command bJoin(long channelId, long timestamp) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("last_ts", timestamp);
        return new Command("JOIN", payload);
    }

    /**
     * The "mentioned" array is always sent, and it is empty when mentionedUserIds is null or
     * empty.
     */
    public static Command bMessage(long channelId, String message, String customField, String tempId, List<String> mentionedUserIds) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("message", message);
        payload.addProperty("data", customField);
        payload.addProperty("tid", tempId);

        JsonArray m = new JsonArray();
        if (mentionedUserIds != null && mentionedUserIds.size() > 0) {
            for (String u : mentionedUserIds) {
                m.add(new JsonPrimitive(u));
            }
        }
        payload.add("mentioned", m);

        return new Command("MESG", payload);
    }

    public static Command bRead(long channelId, long timestamp) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("time", timestamp);
        return new Command("READ", payload);
    }

    public static Command bTypeStart(long channelId, long timestamp) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("time", timestamp);
        return new Command("TPST", payload);
    }

    public static Command bTypeEnd(long channelId, long timestamp) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("time", timestamp);
        return new Command("TPEN", payload);
    }

    public static Command bLoadMore(long channelId, long messageId, int limit) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("msg_id", messageId);
        payload.addProperty("limit", limit);
        return new Command("LOAD", payload);
    }

    /**
     * fileInfo must not be null, because each of its getters is called.
     */
    public static Command bFile(long channelId, FileInfo fileInfo) {
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("url", fileInfo.getUrl());
        payload.addProperty("name", fileInfo.getName());
        payload.addProperty("type", fileInfo.getType());
        payload.addProperty("size", fileInfo.getSize());
        payload.addProperty("custom", fileInfo.getCustomField());
        return new Command("FILE", payload);
    };

    public static Command bPing() {
        JsonObject payload = new JsonObject();
        // The id is the current wall-clock time in milliseconds, so pings sent in the same
        // millisecond share an id.
        payload.addProperty("id", System.currentTimeMillis());
        return new Command("PING", payload);
    }
}
