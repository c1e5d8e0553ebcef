package com.dortarel.jia.shadow.org.java_websocket.exceptions;

/**
 * this exception indicates that a method has been called on a
 * WebSocket-instance
 * that is not yet connected that required it do be connected.
 */
public class WebsocketNotConnectedException extends RuntimeException {
	
}
