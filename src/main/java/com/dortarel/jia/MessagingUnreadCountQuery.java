/*
 * Asks the server for the user's unread count on each get, with no cancel and no caching, and
 * passes the count or the JiverException to the handler on the UI thread.
 */
package com.dortarel.jia;

import com.google.gson.JsonElement;

/**
 * The number of unread messages over the user's messaging channels, logging in first when needed.
 */
public class MessagingUnreadCountQuery {
    public interface MessagingUnreadCountQueryResult {
        void onResult(int count);
        void onError(Exception e);
    }

    private final Jiver.JiverClient client;

    public MessagingUnreadCountQuery(final Jiver.JiverClient client) {
        this.client = client;
    }

    /**
     * Answers on the UI thread.
     */
    public void get(final MessagingUnreadCountQueryResult handler) {
        client.messagingUnreadCount(new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(JsonElement result, final JiverException e) {
                if (e != null) {
                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                        }
                    });
                } else {
                    // The field is read on the request thread, before the hop, so only the int
                    // crosses to the UI thread.
                    final int count = result.getAsJsonObject().get("unread_message_count").getAsInt();

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(count);
                        }
                    });
                }
            }
        });
    }
}
