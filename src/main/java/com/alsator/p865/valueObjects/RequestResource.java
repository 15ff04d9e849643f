/*
 * File-based request for a resource identified by its hash with extension. It also carries the
 * screen width and height as int properties.
 */
package com.alsator.p865.valueObjects;

public class RequestResource extends RequestBaseFile
{
	public static final String PropertyHashWithExtension = "HashWithExtension";

	public String getHashWithExtension()
	{
		return getPropertyString(PropertyHashWithExtension);
	}

	public void setHashWithExtension(String v)
	{
		setProperty(PropertyHashWithExtension, v);
	}

	/**
	 * Width and height are stored under ScreenWidth and ScreenHeight and read back with
	 * getPropertyInt rather than the nullable getPropertyInteger.
	 */
	public int getScreenWidth()
	{
		return getPropertyInt("ScreenWidth");
	}

	public void setScreenWidth(int v)
	{
		setProperty("ScreenWidth", v);
	}

	public int getScreenHeight()
	{
		return getPropertyInt("ScreenHeight");
	}

	public void setScreenHeight(int v)
	{
		setProperty("ScreenHeight", v);
	}
}
