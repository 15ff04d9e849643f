/*
 * File-based request for a project package that can mark itself as a file request. Its response
 * holds a timestamp under the Timestamp key.
 */
package com.alsator.p865.valueObjects;

public class RequestProjectPackage extends RequestBaseFile
{
	public static final String PropertyIsFileRequest = "IsFileRequest";

	public boolean getIsFileRequest()
	{
		return getPropertyBoolean(PropertyIsFileRequest);
	}

	public void setIsFileRequest(boolean v)
	{
		setProperty(PropertyIsFileRequest, v);
	}

	public class ResponseProjectPackage extends ResponseBase
	{
		public static final String PropertyTimestamp = "Timestamp";

		/**
		 * Reads through getPropertyInt rather than the nullable getPropertyInteger.
		 */
		public int getTimestamp()
		{
			return getPropertyInt(PropertyTimestamp);
		}

		public void setTimestamp(int v)
		{
			setProperty(PropertyTimestamp, v);
		}
	}
}
