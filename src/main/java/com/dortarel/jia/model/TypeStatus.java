package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A typing start or end, the payload of a TPST or TPEN frame: channel_id, time (as sent)
 * and the typist as "user".
 */
public class TypeStatus {
    /**
     * Null when el lacks one of those fields.
     */
    public static TypeStatus build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "channel_id", "time");
        if (null == obj || null == Member.build(obj.get("user"))) {
            return null;
        }

        TypeStatus s = new TypeStatus();
        s.jsonObj = obj;
        return s;
    }

    private JsonObject jsonObj;

    public String toJson() { return MessageModel.gson.toJson(jsonObj); }

    protected TypeStatus() { }
}
