package com.alsator.p865.valueObjects;

import java.util.HashMap;

public class RequestShares extends RequestBase
{
	public class ResponseShares extends ResponseBase
	{
		/**
		 * Maps a target identifier to its share count. Counts arrive as Double.
		 */
		@SuppressWarnings("unchecked")
		public HashMap<String, Object> getShares()
		{
			return (HashMap<String, Object>) getProperty("Shares");
		}
	}
}
