/*
 * Writable server handshake that also sets the HTTP status code and message.
 */
package com.dortarel.jia.shadow.org.java_websocket.handshake;

public interface ServerHandshakeBuilder extends HandshakeBuilder, ServerHandshake {
	public void setHttpStatusMessage( String message );

	void setHttpStatus( short status );
}
