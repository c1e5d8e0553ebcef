package com.dortarel.jia.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A user of the service: id, with name and image as the user logged in with them. The same JSON
 * names the sender ("user") inside frames.
 */
public class Member {
    /**
     * Null when el is not an object with an id.
     */
    public static Member build(JsonElement el) {
        JsonObject obj = MessageModel.required(el, "id");
        if (null == obj) {
            return null;
        }

        Member m = new Member();
        m.jsonObj = obj;
        return m;
    }

    private JsonObject jsonObj;

    public String toJson() { return MessageModel.gson.toJson(jsonObj); }

    protected Member() { }
}
