package com.dortarel.jia.model;

import com.dortarel.jia.Command;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A message of a channel, built from the payload of its socket frame. The payload is kept as it
 * came, for toJson, which is what Unity reads. The showNotification flag of the builds tells a
 * message that arrives now (the socket, a next page) from history; the models keep nothing for it.
 */
public abstract class MessageModel {
    static final Gson gson = new Gson();

    protected JsonObject jsonObj;
    protected long timestamp;

    /**
     * Takes one frame as the socket sends it, as MESG{...} with or without its newline, and
     * answers the model the socket handler would build for it: Message, SystemMessage,
     * BroadcastMessage or FileLink. Null for any other command or a frame that can't be read.
     */
    public static MessageModel parse(String frame, boolean showNotification) {
        try {
            Command cmd = Command.parse(frame);
            String command = cmd.getCommand();
            if (command.equals("MESG")) {
                return Message.build(cmd.getJsonElement(), showNotification);
            } else if (command.equals("SYSM")) {
                return SystemMessage.build(cmd.getJsonElement(), showNotification);
            } else if (command.equals("BRDM")) {
                return BroadcastMessage.build(cmd.getJsonElement(), showNotification);
            } else if (command.equals("FILE")) {
                return FileLink.build(cmd.getJsonElement(), showNotification);
            }
        } catch (Exception e) {
            // not a frame
        }
        return null;
    }

    /**
     * The server's time of the message, in ms.
     */
    public long getTimestamp() { return timestamp; }

    public String toJson() { return gson.toJson(jsonObj); }

    /**
     * Keeps el and its "ts" when el is an object holding channel_id, ts and the named fields;
     * false otherwise.
     */
    protected boolean read(JsonElement el, String... names) {
        JsonObject obj = required(el, names);
        if (null == obj || null == required(el, "channel_id", "ts")) {
            return false;
        }

        try {
            timestamp = obj.get("ts").getAsLong();
        } catch (Exception e) {
            return false;
        }
        jsonObj = obj;
        return true;
    }

    /**
     * el as an object when it holds every named field as a plain value (string, number or
     * boolean); null otherwise.
     */
    static JsonObject required(JsonElement el, String... names) {
        if (null == el || !el.isJsonObject()) {
            return null;
        }

        JsonObject obj = el.getAsJsonObject();
        for (String name : names) {
            if (!obj.has(name) || !obj.get(name).isJsonPrimitive()) {
                return null;
            }
        }
        return obj;
    }
}
