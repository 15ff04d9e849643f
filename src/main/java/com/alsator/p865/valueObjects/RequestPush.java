/*
 * Request that stores a token under the Token key.
 */
package com.alsator.p865.valueObjects;

public class RequestPush extends RequestBase
{
	public String getToken()
	{
		return getPropertyString("Token");
	}

	public void setToken(String v)
	{
		setProperty("Token", v);
	}
}
