package com.dortarel.jia;

import com.dortarel.jia.model.MessagingChannel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The user's messaging channels, logging in first when needed. The server answers them all in one
 * reply, so the first next() fetches them and later ones answer an empty list without a request.
 */
public class MessagingChannelListQuery {
    public interface MessagingChannelListQueryResult {
        void onResult(Collection<MessagingChannel> channels);
        void onError(Exception e);
    }

    private boolean fetched = false;
    /**
     * Counts requests and cancels; a reply reaches its handler only while still the latest.
     */
    private volatile int request = 0;

    private final Jiver.JiverClient client;

    public MessagingChannelListQuery(final Jiver.JiverClient client) {
        this.client = client;
    }

    /**
     * Answers on the UI thread. Entries that don't build are dropped.
     */
    public synchronized void next(final MessagingChannelListQueryResult handler) {
        if (fetched) {
            handler.onResult(new ArrayList<MessagingChannel>());
            return;
        }

        fetched = true;
        final int mine = ++request;

        client.messagingList(new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(JsonElement result, final JiverException e) {
                if (e != null) {
                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mine == request) handler.onError(e);
                        }
                    });
                } else {
                    JsonArray objs = result.getAsJsonObject().get("channels").getAsJsonArray();
                    final ArrayList<MessagingChannel> channels = new ArrayList<MessagingChannel>();
                    for (int i = 0; i < objs.size(); i++) {
                        MessagingChannel channel = MessagingChannel.build(objs.get(i));
                        if (channel != null)
                            channels.add(channel);
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mine == request) handler.onResult(channels);
                        }
                    });
                }
            }
        });
    }

    /**
     * Drops the pending request; its handler is not called. A later next() asks again.
     */
    public synchronized void cancel() {
        request++;
        fetched = false;
        client.messagingListCancel();
    }
}
