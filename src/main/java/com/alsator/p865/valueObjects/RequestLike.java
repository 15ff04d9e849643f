/*
 * Like request holding one ResponseLike under the Like property. The like records its target
 * identifier and class, its creation time and whether it is a like, each under its own key.
 */
package com.alsator.p865.valueObjects;

public class RequestLike extends RequestBase
{
	public ResponseLike getLike()
	{
		return (ResponseLike) getProperty("Like");
	}

	public void setLike(ResponseLike v)
	{
		setProperty("Like", v);
	}

	public class ResponseLike extends ResponseBase
	{
		public String getTargetIdentifier()
		{
			return getPropertyString("TargetIdentifier");
		}

		public void setTargetIdentifier(String v)
		{
			setProperty("TargetIdentifier", v);
		}

		public String getTargetClass()
		{
			return getPropertyString("TargetClass");
		}

		public void setTargetClass(String v)
		{
			setProperty("TargetClass", v);
		}

		/**
		 * Uses getPropertyInt inherited from ResponseBase, so a missing CreatedOn reads as 0.
		 */
		public int getCreatedOn()
		{
			return getPropertyInt("CreatedOn");
		}

		public void setCreatedOn(int v)
		{
			setProperty("CreatedOn", v);
		}

		public boolean getIsLike()
		{
			return getPropertyBoolean("IsLike");
		}

		public void setIsLike(boolean v)
		{
			setProperty("IsLike", v);
		}
	}
}
