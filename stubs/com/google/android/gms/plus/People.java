/* Stand-in for Google Play services' People: the result type of a people query. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class People
{
	public interface LoadPeopleResult
	{
		Status getStatus();
		PersonBuffer getPersonBuffer();
	}
}
