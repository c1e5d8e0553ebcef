/*
 * Write side of handshake data: named header fields plus raw content.
 */
package com.dortarel.jia.shadow.org.java_websocket.handshake;

public interface HandshakeBuilder extends Handshakedata {

	public void put( String name, String value );

	public void setContent( byte[] content );

}
