/*
 * Has no members beyond RequestBase; its inner ResponseLikes adds none either.
 */
package com.alsator.p865.valueObjects;

public class RequestLikes extends RequestBase
{
	public class ResponseLikes extends ResponseBase
	{
	}
}
