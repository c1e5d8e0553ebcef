package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * The payload of an MTIO frame, telling a user of a message that mentions it: channel_id,
 * channel_url, msg_id, message and who mentioned it as "user".
 */
public class Mention {
    /**
     * Null when el is not an object with channel_id and channel_url.
     */
    public static Mention build(JsonElement el) {
        return null == MessageModel.required(el, "channel_id", "channel_url") ? null : new Mention();
    }

    protected Mention() { }
}
