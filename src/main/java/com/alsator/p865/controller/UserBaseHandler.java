/*
 * Moves user data between ContainerUser objects and the Users, UsersMetadata and UsersAnswers
 * tables, and copies server user responses into containers. Loading finds the row by positive id
 * or else by identifier, then fills fields, metadata, answers, photo and, for ContainerLogin,
 * login state; if no row is found the container's user data is reset to defaults. Saving writes
 * every Users column, replaces the user's metadata and answer rows, and reloads the container so
 * it mirrors what was stored.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.content.ContentResource;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

abstract public class UserBaseHandler extends BaseHandler
{
	protected void userBaseHandlerLoadUser(ContainerUser container)
	{
		// A lookup is tried only when the container has a non-zero id or an identifier.
		boolean foundUser = (container.getUserId() != 0) || (container.getIdentifier() != null);
		if (foundUser)
		{
			String whereClause;
			// A positive id takes priority over the identifier.
			if (container.getUserId() > 0)
			{
				whereClause = "id="+container.getUserId();
			}
			else
			{
				// escape quotes so the identifier stays a string literal
				whereClause = "identifier='"+String.valueOf(container.getIdentifier()).replace("'", "''")+"'";
			}
			ArrayList<ContentValues> arrayUser = _database.select("Users", whereClause);
			foundUser = (arrayUser.size() != 0);
			if (foundUser)
			{
				ContentValues userValues = arrayUser.get(0);

				container.setUserId(userValues.getAsInteger("id"));
				container.setIdentifier(userValues.getAsString("identifier"));
				container.setRoleId(userValues.getAsInteger("roleId"));
				container.setIsConfirmed(userValues.getAsBoolean("isVisible"));

				HashMap<Integer, String> dictionary = new HashMap<Integer, String>();

				// Every known metadata id is seeded with null, so each one is written to the
				// container even when the user has no value for it, clearing older values.
				ArrayList<ContentValues> availableMetadata = _database.select("Metadatas", new String[] {"id"});
				for (ContentValues metadataValues : availableMetadata)
				{
					dictionary.put(metadataValues.getAsInteger("id"), null);
				}

				ArrayList<ContentValues> userMetadata = _database.select("UsersMetadata", "userId="+container.getUserId(), new String[] {"metadataId", "value"});
				for (ContentValues metadataValues : userMetadata)
				{
					dictionary.put(metadataValues.getAsInteger("metadataId"), metadataValues.getAsString("value"));
				}
				// set these values
				dictionary.put(1, userValues.getAsString("firstName"));
				dictionary.put(2, userValues.getAsString("lastName"));
				dictionary.put(50, userValues.getAsString("groups"));
				for (Integer key : dictionary.keySet())
				{
					container.setValueForMetadata(dictionary.get(key), key);
				}

				// Cleared first, then replaced by a map holding only answers with a non-null
				// value.
				container.setAnswersUser(null);
				ArrayList<ContentValues> userAnswers = _database.select("UsersAnswers", "userId="+container.getUserId());
				HashMap<String, String> answers = new HashMap<String, String>();
				for (ContentValues answerValues : userAnswers)
				{
					String value = answerValues.getAsString("value");
					if (value == null)
					{
						continue;
					}
					answers.put(answerValues.getAsString("identifierQuestion"), value);
				}
				container.setAnswersUser(answers);

				if (userValues.getAsString("resourceHash") != null)
				{
					ContentResource resource = new ContentResource();
					resource.setHash(FilenameUtils.removeExtension(userValues.getAsString("resourceHash")));
					resource.setExtension(FilenameUtils.getExtension(userValues.getAsString("resourceHash")));
					// The file is named by the hash without its extension; "abc.png" gives hash
					// "abc", extension "png" and a file "abc" in the files directory.
					resource.setValue(new File(Globals.directoryFiles(), resource.getHash()).getAbsolutePath());
					resource.setPixelWidth(userValues.getAsInteger("resourceWidth"));
					resource.setPixelHeight(userValues.getAsInteger("resourceHeight"));
					container.setPhoto(resource);
				}

				if (container instanceof ContainerLogin)
				{
					((ContainerLogin)container).setState(userValues.getAsInteger("state"));
					((ContainerLogin)container).setLoginName(userValues.getAsString("loginName"));
					((ContainerLogin)container).setIsAuthenticated(userValues.getAsBoolean("isAuthenticated"));
				}

				container.setTitle(Styles.stringJoin(" ", container.getValueForMetadata(Users.MetadataFirstName), container.getValueForMetadata(Users.MetadataLastName)));
			}
		}
		// Also reached when the id or identifier matched no row; the container's id and identifier
		// are left unchanged.
		if (!foundUser)
		{
			container.setRoleId(Users.RoleUser);
			container.setIsConfirmed(false);
			container.setAnswersUser(null);
			container.setMetadatas(null);
			container.setMetadatasUser(null);
			container.setPhoto(null);
			container.setTitle(null);
			container.setPreviewSubtitle(null);
			if (container instanceof ContainerLogin)
			{
				((ContainerLogin)container).setState(ContainerLogin.StateUnknown);
				((ContainerLogin)container).setLoginName(null);
				((ContainerLogin)container).setIsAuthenticated(false);
			}
		}
	}

	protected void userBaseHandlerSaveUser(ContainerUser container)
	{
		// Containers with id 0 are not stored unless they are the current user.
		if ((container.getUserId() == 0) && (container != _model.getUser()))
		{
			return;
		}
		ContentValues userValues = new ContentValues();
		// Every optional column starts as null and state and isAuthenticated start at defaults, so
		// a save overwrites old values instead of keeping them.
		userValues.putNull("identifier");
		userValues.putNull("loginName");
		userValues.putNull("resourceHash");
		userValues.putNull("resourceWidth");
		userValues.putNull("resourceHeight");

		userValues.putNull("firstName");
		userValues.putNull("lastName");
		userValues.putNull("groups");

		userValues.put("state", 0);
		userValues.put("isAuthenticated", false);

		userValues.put("id", container.getUserId());
		if (container.getIdentifier() != null)
		{
			userValues.put("identifier", container.getIdentifier());
		}
		userValues.put("roleId", container.getRoleId());
		userValues.put("isVisible", container.getIsConfirmed());
		// Marks the row as active when its id matches the current user's id.
		userValues.put("isActive", container.getUserId() == _model.getUser().getUserId());

		if (container.getPhoto() != null)
		{
			userValues.put("resourceHash", container.getPhoto().getHash()+"."+container.getPhoto().getExtension());
			userValues.put("resourceWidth", container.getPhoto().getPixelWidth());
			userValues.put("resourceHeight", container.getPhoto().getPixelHeight());
		}

		String firstName = container.getValueForMetadata(Users.MetadataFirstName);
		if (firstName != null)
		{
			userValues.put("firstName", firstName);
		}
		String lastName = container.getValueForMetadata(Users.MetadataLastName);
		if (lastName != null)
		{
			userValues.put("lastName", lastName);
		}
		String groups = container.getValueForMetadata(Users.MetadataGroups);
		if (groups != null)
		{
			userValues.put("groups", groups);
		}

		if (container instanceof ContainerLogin)
		{
			userValues.put("state", ((ContainerLogin)container).getState());
			userValues.put("isAuthenticated", ((ContainerLogin)container).getIsAuthenticated());
			if (((ContainerLogin)container).getLoginName() != null)
			{
				userValues.put("loginName", ((ContainerLogin)container).getLoginName());
			}
		}

		_database.save("Users", userValues, "id="+container.getUserId());
		// Metadata rows are deleted and re-inserted, so the table ends up matching the container
		// exactly.
		_database.remove("UsersMetadata", "userId="+container.getUserId());
		if (container.getMetadatasUser() != null)
		{
			for (Integer metadataId : container.getMetadatasUser().keySet())
			{
				String value = container.getValueForMetadata(metadataId);
				// Empty values and ids 1 and 2 are skipped; those two names are stored in the
				// Users columns.
				if ((value != null) && (value.length() != 0) && (metadataId != 1) && (metadataId != 2))
				{
					userValues = new ContentValues();
					userValues.put("userId", container.getUserId());
					userValues.put("metadataId", metadataId);
					userValues.put("value", value);
					_database.save("UsersMetadata", userValues);
				}
			}
		}

		// Answers are replaced the same way, skipping null and empty values.
		_database.remove("UsersAnswers", "userId="+container.getUserId());
		if (container.getAnswersUser() != null)
		{
			for (String identifierQuestion : container.getAnswersUser().keySet())
			{
				String value = container.getAnswerForQuestion(identifierQuestion);
				if ((value != null) && (value.length() != 0))
				{
					userValues = new ContentValues();
					userValues.put("userId", container.getUserId());
					userValues.put("identifierQuestion", identifierQuestion);
					userValues.put("value", value);
					_database.save("UsersAnswers", userValues);
				}
			}
		}

		// Reloading rereads the stored rows, so the container reflects what was actually saved.
		userBaseHandlerLoadUser(container);
	}

	protected void userBaseHandlerCopyUser(RequestUser.ResponseUser source, ContainerUser destination)
	{
		destination.setUserId(source.getUserId());
		destination.setIdentifier(source.getIdentifier());
		destination.setRoleId(source.getRoleId());
		destination.setIsConfirmed(source.getIsConfirmed());
		// The photo is converted with resourceJalreDorToContent.
		destination.setPhoto(resourceJalreDorToContent(source.getPhoto()));
		// Only metadata and answers present in the response are set; entries already in the
		// container but absent from the response stay as they were.
		if (source.getMetadatas() != null)
		{
			for (RequestUser.ResponseMetadata metadata : source.getMetadatas())
			{
				destination.setValueForMetadata(metadata.getValue(), metadata.getId());
			}
		}
		if (source.getQuestions() != null)
		{
			for (RequestUser.ResponseQuestion question : source.getQuestions())
			{
				destination.setAnswerForQuestion(question.getAnswer(), question.getIdentifier());
			}
		}
	}
}
