package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A messaging channel of the user: id, channel_url, name, members, last_message,
 * unread_message_count, message_count_since_joined and created_at. The updates write into the
 * kept JSON, so toJson gives them too.
 */
public class MessagingChannel {
    /**
     * Null when el is not an object with a numeric id, a channel_url and an integer
     * message_count_since_joined.
     */
    public static MessagingChannel build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "id", "channel_url", "message_count_since_joined");
        if (null == obj) {
            return null;
        }

        MessagingChannel c = new MessagingChannel();
        try {
            c.id = obj.get("id").getAsLong();
            c.url = obj.get("channel_url").getAsString();
            c.messageCountSinceJoined = obj.get("message_count_since_joined").getAsInt();
        } catch (Exception e) {
            return null;
        }
        c.jsonObj = obj;
        return c;
    }

    private JsonObject jsonObj;
    private long id;
    private String url;
    private int messageCountSinceJoined;

    public synchronized String toJson() { return MessageModel.gson.toJson(jsonObj); }

    public long getId() { return id; }

    public String getUrl() { return url; }

    /**
     * Messages sent in the channel since the user joined it.
     */
    public int getMessageCountSinceJoined() { return messageCountSinceJoined; }

    public synchronized void updateLastMessage(String lastMessage) {
        jsonObj.addProperty("last_message", lastMessage);
    }

    public synchronized void updateUnreadMessageCount(int count) {
        jsonObj.addProperty("unread_message_count", count);
    }

    protected MessagingChannel() { }
}
