package com.dortarel.jia.shadow.org.java_websocket.handshake;

import java.util.Iterator;

/**
 * Read access to the http fields and content of a handshake
 */
public interface Handshakedata {

	/**
	 * Returns a iteration of httpfields with there names. Note that the value is private to the Handshakedata and has to be obtained via getFieldValue
	 * @return iteration over the names of the included httpfields
	 * */
	public Iterator<String> iterateHttpFields();

	/**
	 * Returns a string which is the value of the httpfield.
	 * @param name
	 *            name of the http field
	 * @return the value of the first occurrence of the specified httpfield.
	 * */
	public String getFieldValue( String name );

	/**
	 * true, if the specified httpfield exists
	 * @param name
	 *            name of the field in question
	 * @return true, if the specified field exists.
	 * */
	public boolean hasFieldValue( String name );

	/**
	 * Return the content of the handshake
	 * */
	public byte[] getContent();

}
