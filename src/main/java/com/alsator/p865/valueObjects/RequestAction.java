/*
 * Request that carries an action code, a target identifier, a data string and a creation time, all
 * stored as properties of the inherited request. The identifier alone is a plain field outside
 * that store.
 */
package com.alsator.p865.valueObjects;

public class RequestAction extends RequestBase
{
	public static final String PropertyCreatedOn = "CreatedOn";
	public static final String PropertyAction = "Action";
	public static final String PropertyData = "Data";

	private String _identifier;

	public RequestAction()
	{
	}

	/**
	 * The Integer is unboxed for setAction(int), so a null action throws NullPointerException; the
	 * three-argument constructor behaves the same way.
	 */
	public RequestAction(Integer action)
	{
		setAction(action);
	}

	public RequestAction(Integer action, String targetIdentifier, String data)
	{
		setAction(action);
		setTargetIdentifier(targetIdentifier);
		setData(data);
	}

	public String getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier(String v)
	{
		_identifier = v;
	}

	/**
	 * Reads through getPropertyInt, so an absent CreatedOn reads as 0.
	 */
	public int getCreatedOn()
	{
		return getPropertyInt(PropertyCreatedOn);
	}

	public void setCreatedOn(int v)
	{
		setProperty(PropertyCreatedOn, v);
	}

	public int getAction()
	{
		return getPropertyInt(PropertyAction);
	}

	public void setAction(int v)
	{
		setProperty(PropertyAction, v);
	}

	public String getTargetIdentifier()
	{
		return getPropertyString("TargetIdentifier");
	}

	public void setTargetIdentifier(String v)
	{
		setProperty("TargetIdentifier", v);
	}

	public String getData()
	{
		return getPropertyString(PropertyData);
	}

	public void setData(String v)
	{
		setProperty(PropertyData, v);
	}
}
