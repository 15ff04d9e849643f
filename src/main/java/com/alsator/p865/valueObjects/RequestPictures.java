/*
 * Pictures request whose response returns the Pictures property as a List of FTResponseResource,
 * without checking element types.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;
import jalredor.valueObjects.FTResponseResource;

import java.util.List;

public class RequestPictures extends RequestBase
{
	public static class ResponsePictures extends FTResponse
	{
		public List<FTResponseResource> getPictures()
		{
			return (List<FTResponseResource>)getProperty("Pictures");
		}
	}
}
