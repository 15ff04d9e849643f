package com.alsator.p865.valueObjects;

/**
 * Asks the server to reset the password of the user with this mail address.
 */
public class RequestPassword extends RequestBase
{
	public void setMail(String v)
	{
		setProperty("Mail", v);
	}
}
