/*
 * Base request that reads and writes common fields (user, project, language code, device type and
 * application build) as named properties of the FTRequest. getPropertyInt turns a missing or null
 * integer into 0. ResponseBase repeats that helper for responses because it extends FTResponse
 * rather than this class.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTRequest;
import jalredor.FTResponse;

public class RequestBase extends FTRequest
{
	public static final int DeviceTypeAndroid = 2;

	/**
	 * For example, when no "UserId" is set this returns 0, the same as a stored 0; use
	 * getPropertyInteger where absence matters.
	 */
	protected int getPropertyInt(String key)
	{
		Integer v = getPropertyInteger(key);
		return v != null ? v : 0;
	}

	public Integer getUserId()
	{
		return getPropertyInteger("UserId");
	}

	public void setUserId(Integer v)
	{
		setProperty("UserId", v);
	}

	public Integer getProjectId()
	{
		return getPropertyInteger("ProjectId");
	}

	public void setProjectId(Integer v)
	{
		setProperty("ProjectId", v);
	}

	public String getLanguageCode()
	{
		return getPropertyString("LanguageCode");
	}

	public void setLanguageCode(String v)
	{
		setProperty("LanguageCode", v);
	}

	public Integer getDeviceType()
	{
		return getPropertyInteger("DeviceType");
	}

	public void setDeviceType(Integer v)
	{
		setProperty("DeviceType", v);
	}

	public String getApplicationBuild()
	{
		return getPropertyString("ApplicationBuild");
	}

	public void setApplicationBuild(String v)
	{
		setProperty("ApplicationBuild", v);
	}

	/**
	 * Inner, not static, so each instance needs an enclosing RequestBase.
	 */
	public class ResponseBase extends FTResponse
	{
		protected int getPropertyInt(String key)
		{
			Integer v = getPropertyInteger(key);
			return v != null ? v : 0;
		}
	}
}
