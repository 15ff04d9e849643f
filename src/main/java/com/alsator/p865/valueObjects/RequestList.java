/*
 * Adds nothing to RequestBase; the nested ResponseList reply is empty too.
 */
package com.alsator.p865.valueObjects;

public class RequestList extends RequestBase
{
	public class ResponseList extends ResponseBase
	{
	}
}
