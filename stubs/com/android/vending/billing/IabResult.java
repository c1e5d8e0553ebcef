/* Stand-in for the Play billing helper's IabResult: whether a billing call succeeded, and why. */
package com.android.vending.billing;

public class IabResult
{
	private final boolean ok;
	private final String message;

	public IabResult(boolean ok, String message)
	{
		this.ok = ok;
		this.message = message;
	}

	public boolean isSuccess() { return ok; }

	public boolean isFailure() { return !ok; }

	public String toString() { return "IabResult: " + message; }
}
