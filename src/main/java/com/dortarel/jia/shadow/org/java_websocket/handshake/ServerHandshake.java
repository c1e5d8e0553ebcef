package com.dortarel.jia.shadow.org.java_websocket.handshake;

// Handshake data of an HTTP response sent by a WS server
public interface ServerHandshake extends Handshakedata {
	/**
	 * Status code and reason phrase from the HTTP response status line.
	 */
	public short getHttpStatus();

	public String getHttpStatusMessage();
}
