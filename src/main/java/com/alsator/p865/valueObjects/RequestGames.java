/*
 * Games request whose response holds results as a map of maps keyed by strings. Each leaf is a
 * ResponseResult with count, badge and points, and the nested cast checks no element types.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.HashMap;

public class RequestGames extends RequestBase
{
	public class ResponseGames extends FTResponse
	{
		public HashMap<String, HashMap<String, ResponseResult>> getResults()
		{
			return (HashMap<String, HashMap<String, ResponseResult>>) getProperty("Results");
		}
	}

	/**
	 * Each getter returns Integer, so an absent value stays null.
	 */
	public class ResponseResult extends FTResponse
	{
		public Integer getCount()
		{
			return getPropertyInteger("Count");
		}

		public Integer getBadge()
		{
			return getPropertyInteger("Badge");
		}

		public Integer getPoints()
		{
			return getPropertyInteger("Points");
		}
	}
}
