package com.dortarel.jia;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * One socket to the chat server, over Java-WebSocket's client. Events come on the socket's own
 * thread. A connection that fails, or ends without disconnect(), is reported as onError (once)
 * and then onClose; after disconnect() no event is delivered.
 */
public class WSClient {
    public interface WSClientEventHandler {
        void onOpen();
        void onMessage(String message);
        void onError();
        void onClose();
    }

    private final String url;
    private WSClientEventHandler eventHandler;
    private volatile WebSocketClient client;
    private volatile boolean disconnected;
    private boolean errorReported;

    public WSClient(String url) {
        this.url = url;
    }

    public void setEventHandler(WSClientEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Returns at once; the socket opens in the background.
     */
    public void connect() {
        try {
            client = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    WSClientEventHandler h = handler();
                    if (null != h) h.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    WSClientEventHandler h = handler();
                    if (null != h) h.onMessage(message);
                }

                @Override
                public void onError(Exception e) {
                    if (Jiver.DEBUG) e.printStackTrace();
                    reportError();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close the server asks for with 1000 is an end, not a failure.
                    if (!(remote && code == CloseFrame.NORMAL)) {
                        reportError();
                    }
                    WSClientEventHandler h = handler();
                    if (null != h) h.onClose();
                }
            };
        } catch (Exception e) {
            // A url that doesn't parse fails as a connection would.
            reportError();
            return;
        }

        client.setDaemon(true);
        client.connect();
    }

    public void disconnect() {
        disconnected = true;
        WebSocketClient c = client;
        if (null != c) {
            c.close();
        }
    }

    /**
     * Writes command.encode() as one text frame; false when the socket is not open.
     */
    public boolean send(Command command) {
        WebSocketClient c = client;
        if (null == c || !c.isOpen()) {
            return false;
        }

        try {
            c.send(command.encode());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private WSClientEventHandler handler() {
        return disconnected ? null : eventHandler;
    }

    private void reportError() {
        WSClientEventHandler h;
        synchronized (this) {
            h = errorReported ? null : handler();
            errorReported = true;
        }
        if (null != h) h.onError();
    }
}
