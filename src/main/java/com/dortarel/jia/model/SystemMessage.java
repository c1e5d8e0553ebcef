package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * A message from the server itself, the payload of a SYSM frame: channel_id, message and ts.
 */
public class SystemMessage extends MessageModel {
    /**
     * Null when el lacks one of those fields.
     */
    public static SystemMessage build(JsonElement el, boolean showNotification) {
        SystemMessage m = new SystemMessage();
        return m.read(el, "message") ? m : null;
    }

    protected SystemMessage() { }
}
