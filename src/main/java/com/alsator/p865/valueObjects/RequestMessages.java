/*
 * Requests messages by timestamp and reads back a response with a new timestamp, a list of
 * messages and a list of users. Neither list cast checks element types, and a missing timestamp
 * reads as 0 on both sides.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

public class RequestMessages extends RequestBase
{
	public static final String PropertyTimestamp = "Timestamp";

	public int getTimestamp()
	{
		return getPropertyInt(PropertyTimestamp);
	}

	public void setTimestamp(int v)
	{
		setProperty(PropertyTimestamp, v);
	}

	/**
	 * Redeclares PropertyTimestamp with the same value as the enclosing class, so both sides use
	 * the same Timestamp key.
	 */
	public class ResponseMessages extends ResponseBase
	{
		public static final String PropertyTimestamp = "Timestamp";
		public static final String PropertyMessages = "Messages";

		public int getTimestamp()
		{
			return getPropertyInt(PropertyTimestamp);
		}

		@SuppressWarnings("unchecked")
		public ArrayList<RequestMessage.ResponseMessage> getMessages()
		{
			return (ArrayList<RequestMessage.ResponseMessage>) getProperty(PropertyMessages);
		}

		@SuppressWarnings("unchecked")
		public ArrayList<RequestUser.ResponseUser> getUsers()
		{
			return (ArrayList<RequestUser.ResponseUser>) getProperty("Users");
		}
	}
}
