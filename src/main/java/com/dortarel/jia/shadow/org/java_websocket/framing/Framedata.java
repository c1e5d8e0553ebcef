package com.dortarel.jia.shadow.org.java_websocket.framing;

import org.java_websocket.exceptions.InvalidFrameException;

import java.nio.ByteBuffer;

public interface Framedata {

	/**
	 * CONTINUOUS marks a frame that carries on a message begun by an earlier TEXT or BINARY frame.
	 */
	public static enum Opcode {
		CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
	}

	/**
	 * Indicates if the frame is marked as final 
	 * or not.
	 * 
	 * @return true, if the frame is marked as final
	 * */
	public boolean isFin();

	/**
	 * Gives a Opcode value to the frame see class Opcode
	 * 
	 * @return Returns a Opcode value
	 */
	public Opcode getOpcode();

	/**
	 * Returns the payload of this frame
	 * 
	 * @return the current payload
	 */
	public ByteBuffer getPayloadData();

	/**
	 * Indicates whether this frame is transfered as masked
	 * 
	 * @return true, if the frame is transfered as masked
	 */
	public boolean getTransfereMasked();
	
	/**
	 * Adds nextframe to this frame; a frame that cannot be added is reported as
	 * InvalidFrameException.
	 */
	public void append( Framedata nextframe) throws InvalidFrameException;
}
