/*
 * Request that carries one message under the Message property. The message is a ResponseBase whose
 * values are stored as properties, several under keys that differ from the accessor names. The
 * read flag is a plain field. The int getters go through getPropertyInt, so absent ids, roles and
 * times read as 0.
 */
package com.alsator.p865.valueObjects;

import jalredor.valueObjects.FTResponseResource;

import java.util.HashMap;

public class RequestMessage extends RequestBase
{
	public ResponseMessage getMessage()
	{
		return (ResponseMessage) getProperty("Message");
	}

	public void setMessage(ResponseMessage v)
	{
		setProperty("Message", v);
	}

	public class ResponseMessage extends ResponseBase
	{
		private boolean _isRead;

		public int getMessageId()
		{
			return getPropertyInt("MessageId");
		}

		public void setMessageId(int v)
		{
			setProperty("MessageId", v);
		}

		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public void setIdentifier(String v)
		{
			setProperty("Identifier", v);
		}

		public boolean getIsDeleted()
		{
			return getPropertyBoolean("IsDeleted");
		}

		public void setDeleted(boolean v)
		{
			setProperty("IsDeleted", v);
		}

		/**
		 * The user id is stored under the Sender key.
		 */
		public int getUserId()
		{
			return getPropertyInt("Sender");
		}

		public void setUserId(int v)
		{
			setProperty("Sender", v);
		}

		/**
		 * The target identifier reads and writes the Receiver key.
		 */
		public String getTargetIdentifier()
		{
			return getPropertyString("Receiver");
		}

		public void setTargetIdentifier(String v)
		{
			setProperty("Receiver", v);
		}

		public int getReceiverRoleId()
		{
			return getPropertyInt("ReceiverRoleId");
		}

		/**
		 * Takes an Integer, but getReceiverRoleId returns int, so storing null reads back as 0;
		 * setSenderRoleId works the same way.
		 */
		public void setReceiverRoleId(Integer v)
		{
			setProperty("ReceiverRoleId", v);
		}

		public int getSenderRoleId()
		{
			return getPropertyInt("SenderRoleId");
		}

		public void setSenderRoleId(Integer v)
		{
			setProperty("SenderRoleId", v);
		}

		/**
		 * Getter and setter both use the literal key PropertyCreatedOn, so a value round-trips
		 * through these two methods.
		 */
		public int getCreatedOn()
		{
			return getPropertyInt("PropertyCreatedOn");
		}

		public void setCreatedOn(int v)
		{
			setProperty("PropertyCreatedOn", v);
		}

		public int getVisibleFrom()
		{
			return getPropertyInt("VisibleFrom");
		}

		public void setVisibleFrom(int v)
		{
			setProperty("VisibleFrom", v);
		}

		public String getText()
		{
			return getPropertyString("Text");
		}

		public void setText(String v)
		{
			setProperty("Text", v);
		}

		public FTResponseResource getResource()
		{
			return (FTResponseResource) getProperty("Resource");
		}

		public void setResource(FTResponseResource v)
		{
			setProperty("Resource", v);
		}

		/**
		 * The cast checks only that Data is a HashMap; its key and value types are not checked.
		 */
		@SuppressWarnings("unchecked")
		public HashMap<String, Object> getData()
		{
			return (HashMap<String, Object>) getProperty("Data");
		}

		public void setData(HashMap<String, Object> v)
		{
			setProperty("Data", v);
		}

		/**
		 * Kept in a field rather than the property store, unlike every other value of the message.
		 */
		public boolean getIsRead()
		{
			return _isRead;
		}

		public void setIsRead(boolean v)
		{
			_isRead = v;
		}
	}
}
