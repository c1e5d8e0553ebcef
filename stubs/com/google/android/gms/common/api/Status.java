/* Stand-in for Google Play services' Status: the status code of an API call's result. */
package com.google.android.gms.common.api;

public class Status
{
	private final int code;

	public Status(int code) { this.code = code; }

	public int getStatusCode() { return code; }

	public String toString() { return "Status " + code; }
}
