package com.alsator.p865.valueObjects;

/**
 * Sends the user's profile. The reply is a RequestUser.ResponseUser.
 */
public class RequestUserUpdate extends RequestBase
{
	public RequestUser.ResponseUser getUser()
	{
		return (RequestUser.ResponseUser) getProperty("User");
	}

	public void setUser(RequestUser.ResponseUser v)
	{
		setProperty("User", v);
	}
}
