/*
 * Gives typed access to the property map of a user reply. Each getter reads a named key through
 * ResponseBase's getProperty helpers, and each setter writes the same key with setProperty, so the
 * key strings must match the message. ResponseUser holds lists of ResponseMetadata,
 * ResponseQuestion and ResponseProject, and each question lists ResponseQuestionAnswer entries.
 * The list getters cast the stored object without checking its element type.
 */
package com.alsator.p865.valueObjects;

import jalredor.valueObjects.FTResponseResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the current user's profile, metadata definitions, questions and projects. The inner
 * reply classes are non-static, so an instance needs an enclosing RequestUser.
 */
public class RequestUser extends RequestBase
{
	public class ResponseUser extends ResponseBase
	{
		public int getUserId()
		{
			// This is a primitive int, unlike the boxed Integer ids that the nested reply types
			// return.
			return getPropertyInt("UserId");
		}

		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public int getRoleId()
		{
			return getPropertyInt("RoleId");
		}

		public boolean getIsConfirmed()
		{
			return getPropertyBoolean("IsConfirmed");
		}

		public void setIsConfirmed(boolean v)
		{
			// Writes into this reply's own map. RequestUserUpdate.setUser takes a ResponseUser
			// edited this way as its User property.
			setProperty("IsConfirmed", v);
		}

		public boolean getIsDeleted()
		{
			return getPropertyBoolean("IsDeleted");
		}

		public FTResponseResource getPhoto()
		{
			return (FTResponseResource) getProperty("Photo");
		}

		/**
		 * Null removes the photo from the message.
		 */
		public void setPhoto(FTResponseResource v)
		{
			setProperty("Photo", v);
		}

		@SuppressWarnings("unchecked")
		public ArrayList<ResponseMetadata> getMetadatas()
		{
			// The cast is to ArrayList, so a stored List of another class fails here with
			// ClassCastException. Wrong element types fail only later, when an element is read.
			return (ArrayList<ResponseMetadata>) getProperty("Metadatas");
		}

		public void setMetadatas(ArrayList<ResponseMetadata> v)
		{
			setProperty("Metadatas", v);
		}

		@SuppressWarnings("unchecked")
		public ArrayList<ResponseQuestion> getQuestions()
		{
			return (ArrayList<ResponseQuestion>) getProperty("Questions");
		}

		public void setQuestions(ArrayList<ResponseQuestion> v)
		{
			setProperty("Questions", v);
		}

		@SuppressWarnings("unchecked")
		public List<ResponseProject> getProjects()
		{
			// Declared as List, so any List implementation passes this cast, unlike the ArrayList
			// getters above.
			return (List<ResponseProject>) getProperty("Projects");
		}
	}

	public class ResponseMetadata extends ResponseBase
	{
		public Integer getId()
		{
			return getPropertyInteger("Id");
		}

		public void setId(Integer v)
		{
			setProperty("Id", v);
		}

		public String getName()
		{
			return getPropertyString("Name");
		}

		public String getValue()
		{
			return getPropertyString("Value");
		}

		public void setValue(String v)
		{
			setProperty("Value", v);
		}
	}

	public class ResponseQuestion extends ResponseBase
	{
		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public void setIdentifier(String v)
		{
			setProperty("Identifier", v);
		}

		public boolean isMandatory()
		{
			return getPropertyBoolean("IsMandatory");
		}

		public String getText()
		{
			return getPropertyString("Text");
		}

		public Integer getTypeId()
		{
			// TypeId and the four optional type ids are boxed: compare them with equals, or check
			// for null before unboxing.
			return getPropertyInteger("TypeId");
		}

		public String getCondition()
		{
			return getPropertyString("Condition");
		}

		/**
		 * The four type ids below are null when the question has none.
		 */
		public Integer getSelectTypeId()
		{
			return getPropertyInteger("SelectTypeId");
		}

		public Integer getDateTypeId()
		{
			return getPropertyInteger("DateTypeId");
		}

		public Integer getKeyboardTypeId()
		{
			return getPropertyInteger("KeyboardTypeId");
		}

		public Integer getInputTypeId()
		{
			return getPropertyInteger("InputTypeId");
		}

		@SuppressWarnings("unchecked")
		public List<ResponseQuestionAnswer> getAnswers()
		{
			return (List<ResponseQuestionAnswer>) getProperty("Answers");
		}

		/**
		 * The user's answer; several chosen answers are joined with "###".
		 */
		public String getAnswer()
		{
			// Two chosen answers x and y are stored as the single string x###y, so reading them
			// back means splitting on that separator.
			return getPropertyString("Answer");
		}

		public void setAnswer(String v)
		{
			setProperty("Answer", v);
		}
	}

	public class ResponseQuestionAnswer extends ResponseBase
	{
		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public String getText()
		{
			return getPropertyString("Text");
		}
	}

	public class ResponseProject extends ResponseBase
	{
		public Integer getProjectId()
		{
			return getPropertyInteger("ProjectId");
		}

		public String getIdentifier()
		{
			return getPropertyString("Identifier");
		}

		public String getName()
		{
			return getPropertyString("Name");
		}

		public String getLocation()
		{
			return getPropertyString("Location");
		}

		/**
		 * Start and end are seconds since the epoch.
		 */
		public Integer getStartsOn()
		{
			// To build a java.util.Date, multiply as a long (value * 1000L). Multiplying the
			// Integer by 1000 as an int overflows for any current time.
			return getPropertyInteger("StartsOn");
		}

		public Integer getEndsOn()
		{
			return getPropertyInteger("EndsOn");
		}

		public String getColor1()
		{
			return getPropertyString("Color1");
		}

		public String getColor2()
		{
			return getPropertyString("Color2");
		}

		public boolean getSupportsGamification()
		{
			return getPropertyBoolean("SupportsGamification");
		}

		public boolean getSupportsQRCode()
		{
			return getPropertyBoolean("SupportsQRCode");
		}
	}
}
