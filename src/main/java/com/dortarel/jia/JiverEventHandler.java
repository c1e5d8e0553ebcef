/*
 * Callback interface that a client implements to be told about connection, messages, read and
 * typing status, file links, broadcasts, changes to messaging channels, and errors. Each method
 * covers one kind of event.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;

public interface JiverEventHandler {
    void onConnect(Channel channel);
    void onMessageReceived(Message message);
    void onSystemMessageReceived(SystemMessage message);
    void onReadReceived(ReadStatus status);
    void onTypeStartReceived(TypeStatus status);
    void onTypeEndReceived(TypeStatus status);
    /**
     * sent is the outcome flag, and the message text, data string and id come with it.
     */
    void onMessageDelivery(boolean sent, String message, String data, String uniqueId);
    void onFileReceived(FileLink link);
    void onBroadcastMessageReceived(BroadcastMessage message);
    void onMessagingStarted(MessagingChannel channel);
    void onMessagingUpdated(MessagingChannel channel);
    void onMessagingEnded(MessagingChannel channel);

    void onMessagingHidden(MessagingChannel channel);
    void onChannelLeft(Channel channel);

    /**
     * Reports the data type and an int size for a completed load.
     */
    void onAllDataReceived(Jiver.JiverDataType type, int size);

    /**
     * The all-channel variants take no argument, unlike the per-channel onMessagingEnded and
     * onMessagingHidden.
     */
    void onAllMessagingEnded();
    void onAllMessagingHidden();

    void onError(int code);
}
