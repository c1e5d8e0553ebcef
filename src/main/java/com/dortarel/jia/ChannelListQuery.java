/*
 * Fetches channels one page at a time through client.channelList and hands each page to a
 * ChannelListQueryResult on the client's UI thread. The paging fields are filled from each server
 * reply: "page" goes into page and "next" goes into nextPage, which decides whether another
 * request is sent at all. setQuery and setLimit change what later calls to next() send. The
 * loading flag is set when a request starts and cleared only after the handler has run.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.Channel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

public class ChannelListQuery {
    public interface ChannelListQueryResult {
        void onResult(Collection<Channel> channels);
        void onError(Exception e);
    }

    /**
     * Stays 0 unless setLimit is called, and it is passed to channelList unchanged.
     */
    private int limit;
    private String query = "";
    private boolean loading = false;

    private int page = 0;
    /**
     * Starts at 1, so the first next() asks for page 1. After that it holds the server's "next"
     * value. For example, a reply with page 2 and next 3 makes the following call ask for page 3.
     */
    private int nextPage = 1;

    private final Jiver.JiverClient client;

    public ChannelListQuery(final Jiver.JiverClient client) {
        this.client = client;
    }

    /**
     * Returns this so calls can be chained. The new text applies from the next request on and does
     * not reset paging.
     */
    public ChannelListQuery setQuery(final String query) {
        this.query = query;
        return this;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public String getQuery() { return query; }

    public int getCurrentPage() { return page; }
    public int getNextPage() { return nextPage; }
    /**
     * Any value of zero or below counts as the end. After a reply with next 0, next() stops
     * sending requests.
     */
    public boolean hasNext() { return nextPage > 0; }

    public synchronized boolean isLoading() {
        return loading;
    }

    protected synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized void next(final ChannelListQueryResult handler) {
        if (!hasNext()) {
            // At the end, the handler gets an empty list at once, on the calling thread, and
            // loading is left unchanged.
            handler.onResult(new ArrayList<Channel>());
            return;
        }

        setLoading(true);

        client.channelList(nextPage, query, limit, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(JsonElement result, final JiverException e) {
                if (e != null) {
                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(e);
                            setLoading(false);
                        }
                    });
                } else {
                    JsonObject data = result.getAsJsonObject();

                    // Paging state is updated inside the API callback, before the UI-thread
                    // Runnable runs. A throw here, for example from a missing "next" key, is not
                    // turned into onError.
                    page = data.get("page").getAsInt();
                    nextPage = data.get("next").getAsInt();

                    JsonArray channelObjs = data.get("channels").getAsJsonArray();
                    final ArrayList<Channel> channels = new ArrayList<Channel>();
                    for (int i = 0; i < channelObjs.size(); i++) {
                        channels.add(Channel.build(channelObjs.get(i)));
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(channels);
                            // Cleared after onResult returns, so isLoading() still reports true
                            // inside the handler.
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }
}
