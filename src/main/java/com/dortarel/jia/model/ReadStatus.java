package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A read mark, the payload of a READ frame: channel_id, time (as the reader sent it) and
 * the reader as "user".
 */
public class ReadStatus {
    /**
     * Null when el lacks one of those fields.
     */
    public static ReadStatus build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "channel_id", "time");
        if (null == obj || null == Member.build(obj.get("user"))) {
            return null;
        }

        ReadStatus s = new ReadStatus();
        s.jsonObj = obj;
        return s;
    }

    private JsonObject jsonObj;

    public String toJson() { return MessageModel.gson.toJson(jsonObj); }

    protected ReadStatus() { }
}
