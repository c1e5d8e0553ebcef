package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * A user of the service: id, with name and image as the user logged in with them. The same JSON
 * names the sender ("user") inside frames.
 */
public class Member {
    /**
     * Null when el is not an object with an id.
     */
    public static Member build(JsonElement el) {
        return null == MessageModel.required(el, "id") ? null : new Member();
    }

    protected Member() { }
}
