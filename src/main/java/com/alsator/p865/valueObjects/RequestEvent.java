/*
 * Request that carries one event under the Event property. The event is a response object with
 * identifier, class name, timestamp and agenda flag, each stored under its own key.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

public class RequestEvent extends RequestBase
{
	public ResponseEvent getEvent()
	{
		return (ResponseEvent) getProperty("Event");
	}

	public void setEvent(ResponseEvent v)
	{
		setProperty("Event", v);
	}

	/**
	 * Extends FTResponse directly rather than ResponseBase, so the timestamp comes back as a
	 * nullable Integer instead of defaulting to 0.
	 */
	public class ResponseEvent extends FTResponse
	{
		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public void setIdentifier(String v)
		{
			setProperty("Identifier", v);
		}

		public String getClassName()
		{
			return getPropertyString("Class");
		}

		/**
		 * Stored under the key Class.
		 */
		public void setClassName(String v)
		{
			setProperty("Class", v);
		}

		public Integer getTimestamp()
		{
			return getPropertyInteger("Timestamp");
		}

		public void setTimestamp(Integer v)
		{
			setProperty("Timestamp", v);
		}

		public boolean getIsInAgenda()
		{
			return getPropertyBoolean("IsInAgenda");
		}

		public void setIsInAgenda(boolean v)
		{
			setProperty("IsInAgenda", v);
		}
	}
}
