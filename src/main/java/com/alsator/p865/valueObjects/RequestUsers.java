/*
 * Sends a Timestamp and reads back ResponseUsers: a list of ResponseUser objects plus the
 * Timestamp to send next.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

public class RequestUsers extends RequestBase
{
	public static final String PropertyTimestamp = "Timestamp";

	/**
	 * The timestamp of the last reply; 0 asks for all users.
	 */
	public void setTimestamp(int v)
	{
		setProperty(PropertyTimestamp, v);
	}

	public class ResponseUsers extends ResponseBase
	{
		/**
		 * Has the same key as the outer constant; inside ResponseUsers this one shadows it.
		 */
		public static final String PropertyTimestamp = "Timestamp";

		public int getTimestamp()
		{
			return getPropertyInt(PropertyTimestamp);
		}

		@SuppressWarnings("unchecked")
		public ArrayList<RequestUser.ResponseUser> getUsers()
		{
			return (ArrayList<RequestUser.ResponseUser>) getProperty("Users");
		}
	}
}
