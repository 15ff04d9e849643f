/*
 * Contacts request whose response returns the Contacts property as a List of Double; the element
 * type is not checked by the cast.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.List;

public class RequestContacts extends RequestBase
{
	public static class ResponseContacts extends FTResponse
	{
		public List<Double> getContacts()
		{
			return (List<Double>)getProperty("Contacts");
		}
	}
}
