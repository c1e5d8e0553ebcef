package com.dortarel.jia.shadow.org.java_websocket.framing;

import org.java_websocket.exceptions.InvalidDataException;

import java.nio.ByteBuffer;

/**
 * Write side of Framedata, so a frame can be assembled field by field and then read back through
 * the Framedata getters.
 */
public interface FrameBuilder extends Framedata {
	/**
	 * Sets the wheter or not the frame will be sent as a final frame.
	 * 
	 * @param fin
	 *            true indicates that the frame will be marked as final
	 *            false indicates that the frame will be marked as not final
	 * */
	public void setFin( boolean fin );

	/**
	 * Sets the opcode for this frame.
	 * 
	 * @param optcode
	 * 			  Sets the opcode for this frame.
	 * */
	public void setOptcode( Opcode optcode );

	/**
	 * Set the payload for this frame
	 * 
	 * @param payload
	 *            the payload data for this frame
	 * */
	public void setPayload( ByteBuffer payload ) throws InvalidDataException ;

	/**
	 * Set the wheter or not this frame is transfered as masked
	 * 
	 * @param transferemasked
	 *            transfered as masked (true), not transfered as masked
	 * */
	public void setTransferemasked( boolean transferemasked );

}
