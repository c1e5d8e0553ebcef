/*
 * Pages through the members of one channel, given by its URL, using client.memberList, and passes
 * each page to a MemberListQueryResult on the client's UI thread. Paging works as in the channel
 * list query: the server's "page" and "next" values update page and nextPage. A next value of zero
 * or below ends paging.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.Member;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

public class MemberListQuery {
    public interface MemberListQueryResult {
        void onResult(Collection<Member> members);
        void onError(Exception e);
    }

    /**
     * Up to 999 members are requested per page. Neither limit nor query has a setter, so every
     * request sends 999 and an empty query.
     */
    private int limit = 999;
    private String query = "";
    private boolean loading = false;
    private String channelUrl = "";

    private int page = 0;
    /**
     * The first call asks for page 1. Later calls ask for whatever "next" the last reply gave.
     */
    private int nextPage = 1;

    private final Jiver.JiverClient client;

    public MemberListQuery(final Jiver.JiverClient client, final String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    public int getCurrentPage() { return page; }
    public int getNextPage() { return nextPage; }
    public boolean hasNext() { return nextPage > 0; }

    public synchronized boolean isLoading() {
        return loading;
    }

    protected synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized void next(final MemberListQueryResult handler) {
        if (!hasNext()) {
            // Once paging is done, the handler gets an empty list right away on the caller's
            // thread, and no request is sent.
            handler.onResult(new ArrayList<Member>());
            return;
        }

        // Set before the request is sent and cleared only after the handler runs on the UI thread,
        // whether the call succeeded or failed.
        setLoading(true);

        client.memberList(channelUrl, nextPage, query, limit, new APIClient.APIClientEventHandler() {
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

                    // Page state changes on the API callback thread, before delivery to the UI
                    // thread. A malformed reply throws here instead of reaching onError.
                    page = data.get("page").getAsInt();
                    nextPage = data.get("next").getAsInt();

                    JsonArray memberObjs = data.get("members").getAsJsonArray();
                    final ArrayList<Member> members = new ArrayList<Member>();
                    for (int i = 0; i < memberObjs.size(); i++) {
                        // Each array entry is passed to Member.build as a raw JsonElement, keeping
                        // the server order.
                        members.add(Member.build(memberObjs.get(i)));
                    }

                    client.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(members);
                            setLoading(false);
                        }
                    });
                }
            }
        });
    }
}
