/*
 * Writable client handshake that also sets the resource descriptor.
 */
package com.dortarel.jia.shadow.org.java_websocket.handshake;

public interface ClientHandshakeBuilder extends HandshakeBuilder, ClientHandshake {
	public void setResourceDescriptor( String resourcedescriptor );
}
