/*
 * Login request that adds an identifier and a password, stored under the Identifier and Password
 * keys, on top of what RequestUserUpdate carries.
 */
package com.alsator.p865.valueObjects;

public class RequestLogin extends RequestUserUpdate
{
	public String getIdentifier()
	{
		return getPropertyString("Identifier");
	}

	public void setIdentifier(String v)
	{
		setProperty("Identifier", v);
	}

	public String getPassword()
	{
		return getPropertyString("Password");
	}

	public void setPassword(String v)
	{
		setProperty("Password", v);
	}
}
