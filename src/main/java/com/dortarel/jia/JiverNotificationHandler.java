/*
 * Two callbacks: one for an updated messaging channel and one for an updated mention.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.Mention;
import com.dortarel.jia.model.MessagingChannel;

public interface JiverNotificationHandler {
    void onMessagingChannelUpdated(MessagingChannel channel);

    void onMentionUpdated(Mention mention);
}
