package com.dortarel.jia.shadow.org.java_websocket.handshake;

// Handshake data of an HTTP request sent by a WS client
public interface ClientHandshake extends Handshakedata{
	/**
	 * Request target taken from the HTTP request line, such as a path.
	 */
	public String getResourceDescriptor();
}
