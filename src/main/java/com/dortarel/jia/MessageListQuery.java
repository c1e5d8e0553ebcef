/*
 * Loads messages around a timestamp for one channel through client.messageList and delivers them
 * on the client's UI thread. Unlike the channel and member queries, it keeps no paging state:
 * every call takes its own timestamp and limits. The three methods differ only in the window and
 * flags they pass. The loading flag is raised at the start of each call and cleared after the
 * handler has run.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.MessageModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MessageListQuery {
    public interface MessageListQueryResult {
        void onResult(List<MessageModel> messages);
        void onError(Exception e);
    }

    private boolean loading = false;
    private String channelUrl = "";

    private final Jiver.JiverClient client;

    public MessageListQuery(final Jiver.JiverClient client, final String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    protected synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Asks for messages after timestamp only. It passes 0 as the previous-count and limit as the
     * next-count, in the same argument order that load() uses for prevLimit and nextLimit. There
     * is no end-of-list check, so the caller must pick the next timestamp, for example from the
     * last message returned.
     */
    public synchronized void next(long timestamp, int limit, final MessageListQueryResult handler) {
        setLoading(true);

        // The boolean argument is false here and in prev(). Only load() passes true.
        client.messageList(channelUrl, timestamp, 0, limit, false, new APIClient.APIClientEventHandler() {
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
                    // The array must be present in every successful reply. A missing "messages"
                    // key throws on the callback thread and does not call onError.
                    JsonArray objs = data.get("messages").getAsJsonArray();

                    final ArrayList<MessageModel> messages = new ArrayList<MessageModel>();

                    for (int i = 0; i < objs.size(); i++) {
                        // Each entry is read as a JSON string, not an object, and parsed with true
                        // as the flag. prev() and load() pass false. Entries that parse to null
                        // are dropped, so ten raw entries can give fewer than ten messages.
                        MessageModel m = MessageModel.parse(objs.get(i).getAsString(), true);
                        if (m != null)
                            messages.add(m);
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is built on the callback thread and handed over complete,
                            // so the handler never sees it half-filled.
                            handler.onResult(messages);
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Mirror of next(): it asks for up to limit messages before timestamp and none after, then
     * parses each entry with the flag false.
     */
    public synchronized void prev(long timestamp, int limit, final MessageListQueryResult handler) {
        setLoading(true);

        client.messageList(channelUrl, timestamp, limit, 0, false, new APIClient.APIClientEventHandler() {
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
                    JsonArray objs = data.get("messages").getAsJsonArray();

                    final ArrayList<MessageModel> messages = new ArrayList<MessageModel>();

                    for (int i = 0; i < objs.size(); i++) {
                        MessageModel m = MessageModel.parse(objs.get(i).getAsString(), false);
                        if (m != null)
                            messages.add(m);
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(messages);
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for a window on both sides of timestamp at once. For example, load(ts, 20, 10, h)
     * requests up to 20 earlier and 10 later messages, and it is the only method that passes true
     * to messageList.
     */
    public synchronized void load(long timestamp, int prevLimit, int nextLimit, final MessageListQueryResult handler) {
        setLoading(true);

        client.messageList(channelUrl, timestamp, prevLimit, nextLimit, true, new APIClient.APIClientEventHandler() {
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
                    JsonArray objs = data.get("messages").getAsJsonArray();

                    final ArrayList<MessageModel> messages = new ArrayList<MessageModel>();

                    for (int i = 0; i < objs.size(); i++) {
                        // Parsed the same way as in prev(), with false, and null results are
                        // skipped.
                        MessageModel m = MessageModel.parse(objs.get(i).getAsString(), false);
                        if (m != null)
                            messages.add(m);
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success and error paths both clear loading after the handler
                            // returns, so a handler that checks isLoading() still sees true.
                            handler.onResult(messages);
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }
}
