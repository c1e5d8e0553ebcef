package com.dortarel.jia.model;

import com.google.gson.JsonElement;

/**
 * A file posted in a channel, the payload of a FILE frame: channel_id, url, ts and the
 * sender as "user", with name, type, size and custom as sendFile gave them.
 */
public class FileLink extends MessageModel {
    /**
     * Null when el lacks one of those fields.
     */
    public static FileLink build(JsonElement el, boolean showNotification) {
        FileLink m = new FileLink();
        return m.read(el, "url") && null != Member.build(m.jsonObj.get("user")) ? m : null;
    }

    protected FileLink() { }
}
