package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An open channel: id (the number the socket commands carry), channel_url, name,
 * member_count and created_at.
 */
public class Channel {
    /**
     * Null when el is not an object with a numeric id and a channel_url.
     */
    public static Channel build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "id", "channel_url");
        if (null == obj) {
            return null;
        }

        Channel c = new Channel();
        try {
            c.id = obj.get("id").getAsLong();
        } catch (Exception e) {
            return null;
        }
        c.jsonObj = obj;
        return c;
    }

    private JsonObject jsonObj;
    private long id;

    public String toJson() { return MessageModel.gson.toJson(jsonObj); }

    public long getId() { return id; }

    protected Channel() { }
}
