package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * A message to every channel, the payload of a BRDM frame: channel_id, message and ts.
 */
public class BroadcastMessage extends MessageModel {
    /**
     * Null when el lacks one of those fields.
     */
    public static BroadcastMessage build(JsonElement el, boolean showNotification) {
        BroadcastMessage m = new BroadcastMessage();
        return m.read(el, "message") ? m : null;
    }

    protected BroadcastMessage() { }
}
