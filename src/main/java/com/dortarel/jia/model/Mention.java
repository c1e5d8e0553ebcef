package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The payload of an MTIO frame, telling a user of a message that mentions it: channel_id,
 * channel_url, msg_id, message and who mentioned it as "user".
 */
public class Mention {
    /**
     * Null when el is not an object with channel_id and channel_url.
     */
    public static Mention build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "channel_id", "channel_url");
        if (null == obj) {
            return null;
        }

        Mention m = new Mention();
        m.jsonObj = obj;
        return m;
    }

    private JsonObject jsonObj;

    public String toJson() { return MessageModel.gson.toJson(jsonObj); }

    protected Mention() { }
}
