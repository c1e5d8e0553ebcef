package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * A user's message, the payload of a MESG frame: msg_id, channel_id, message, ts and
 * the sender as "user", with data, tid and mentioned as the sender gave them.
 */
public class Message extends MessageModel {
    /**
     * Null when el lacks one of those fields.
     */
    public static Message build(JsonElement el, boolean showNotification) {
        Message m = new Message();
        return m.read(el, "msg_id", "message") && null != Member.build(m.jsonObj.get("user")) ? m : null;
    }

    protected Message() { }
}
