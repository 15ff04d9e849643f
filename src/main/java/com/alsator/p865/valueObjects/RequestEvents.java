/*
 * Adds no members of its own, and neither does its ResponseEvents reply.
 */
package com.alsator.p865.valueObjects;

public class RequestEvents extends RequestBase
{
	public class ResponseEvents extends ResponseBase
	{
	}
}
