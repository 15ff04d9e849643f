/*
 * Holds a user's profile as an observable folder container: role and user ids, a confirmation
 * flag, metadata definitions with the user's values keyed by metadata id, profile questions with
 * the user's answers keyed by question identifier, a photo that also serves as the timeline icon,
 * chat and contact commands, and game statistics. The setters for metadata, single answers,
 * questions, confirmation and photo pass one of the Property constants to the inherited notify.
 * The id, command, game and bulk answer setters change state without calling notify.
 */
package com.alsator.p865.valueObjects;

import com.content.ContentResource;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.globals.Questions;

import java.util.ArrayList;
import java.util.HashMap;

public class ContainerUser extends ContainerFolder
{
	public static final String PropertyMetadatas = "metadatas";
	public static final String PropertyQuestions = "Questions";
	public static final String PropertyAnswers = "answers";
	public static final String PropertyIsConfirmed = "isConfirmed";
	public static final String PropertyPhoto = "Photo";

	private int _roleId;
	private int _userId;
	private boolean _isConfirmed;
	private ArrayList<Metadata> _metadatas;
	/**
	 * Created lazily by setValueForMetadata, so it may be null until then; that is why the getter
	 * checks it.
	 */
	private HashMap<Integer,String> _metadatasUser; // metadataId, value
	/**
	 * Id passed to the last setValueForMetadata call that changed a value. setMetadatas resets it
	 * to null, but setMetadatasUser does not.
	 */
	private Integer _metadataLastChanged;
	private ArrayList<QuestionBase> _questions;
	private HashMap<String,String> _answersUser; // identifier, value
	private ContentResource _photo;
	private ICommand _commandChat;
	private ICommand _commandContact;
	private ArrayList<GameResult> _gameResults;
	private Integer _gameRanking;
	private Integer _gameNumberOfUsers;
	private Integer _gamePoints;

	/**
	 * Returns null both when no map exists yet and when the id has no value, so callers cannot
	 * tell the two apart.
	 */
	public String getValueForMetadata(int metadataId)
	{
		if (_metadatasUser != null)
			return _metadatasUser.get(metadataId);
		return null;
	}

	/**
	 * Passing null removes the stored value. For example, old "a" and new "a" returns early with
	 * no notify. Old "a" and new null removes the entry and notifies. Old null and new null
	 * changes nothing. Old "a" and new "b" removes, then puts "b", and notifies once.
	 */
	public void setValueForMetadata(String value, Integer metadataId)
	{
		if (_metadatasUser == null)
			_metadatasUser = new HashMap<Integer, String>();
		String valueOld = _metadatasUser.get(metadataId);
		boolean changed = false;
		if (valueOld != null)
		{
			if (valueOld.equals(value) == true)
				return;
			_metadatasUser.remove(metadataId);
			changed = true;
		}
		if (value != null)
		{
			_metadatasUser.put(metadataId, value);
			changed = true;
		}
		if (changed == true)
		{
			// Set before notify, so anything notify triggers that reads getMetadataLastChanged
			// sees this id.
			_metadataLastChanged = metadataId;
			notify(PropertyMetadatas);
		}
	}

	public String getAnswerForQuestion(String questionIdentifier)
	{
		if (_answersUser != null)
			return _answersUser.get(questionIdentifier);
		return null;
	}

	/**
	 * Follows the same remove-then-put rules as setValueForMetadata: null clears the answer and an
	 * equal answer returns early. Unlike that method, it keeps no last-changed id.
	 */
	public void setAnswerForQuestion(String answer, String questionIdentifier)
	{
		if (_answersUser == null)
			_answersUser = new HashMap<String, String>();
		String answerOld = _answersUser.get(questionIdentifier);
		boolean changed = false;
		if (answerOld != null)
		{
			if (answerOld.equals(answer) == true)
				return;
			_answersUser.remove(questionIdentifier);
			changed = true;
		}
		if (answer != null)
		{
			_answersUser.put(questionIdentifier, answer);
			changed = true;
		}
		if (changed == true)
			notify(PropertyAnswers);
	}

	public ICommand getCommandChat()
	{
		return _commandChat;
	}

	public void setCommandChat(ICommand c)
	{
		_commandChat = c;
	}

	public ICommand getCommandContact()
	{
		return _commandContact;
	}

	public void setCommandContact(ICommand c)
	{
		_commandContact = c;
	}

	public int getUserId()
	{
		return _userId;
	}

	public void setUserId(int v)
	{
		_userId = v;
	}

	public int getRoleId()
	{
		return _roleId;
	}

	public void setRoleId(int v)
	{
		_roleId = v;
	}

	public boolean getIsConfirmed()
	{
		return _isConfirmed;
	}

	/**
	 * Calls notify on every call, even when the flag keeps its value.
	 */
	public void setIsConfirmed(boolean v)
	{
		_isConfirmed = v;
		notify(PropertyIsConfirmed);
	}

	public ArrayList<Metadata> getMetadatas()
	{
		return _metadatas;
	}

	/**
	 * Clears the last-changed id, because that id belonged to the previous definitions. The user's
	 * value map is left as it is.
	 */
	public void setMetadatas(ArrayList<Metadata> v)
	{
		_metadatas = v;
		_metadataLastChanged = null;

		notify(PropertyMetadatas);
	}

	public HashMap<Integer, String> getMetadatasUser()
	{
		return _metadatasUser;
	}

	/**
	 * Replaces the whole map and notifies under the same key as single edits, while leaving the
	 * last-changed id untouched.
	 */
	public void setMetadatasUser(HashMap<Integer, String> v)
	{
		_metadatasUser = v;

		notify(PropertyMetadatas);
	}

	public Integer getMetadataLastChanged()
	{
		return _metadataLastChanged;
	}

	public ArrayList<QuestionBase> getQuestions()
	{
		return _questions;
	}

	public void setQuestions(ArrayList<QuestionBase> v)
	{
		// Compares by reference: changing the current list in place and passing it back does not
		// call notify.
		if (v != _questions)
		{
			_questions = v;
			notify(PropertyQuestions);
		}
	}

	public HashMap<String, String> getAnswersUser()
	{
		return _answersUser;
	}

	public void setAnswersUser(HashMap<String, String> v)
	{
		// Unlike setMetadatasUser, this replaces all answers without calling notify.
		_answersUser = v;
	}

	/**
	 * A user's timeline icon is its photo, so it is null until a photo has been set.
	 */
	@Override
	public ContentResource getTimelineResourceIcon()
	{
		return getPhoto();
	}

	public ContentResource getPhoto()
	{
		return _photo;
	}

	public void setPhoto(ContentResource v)
	{
		// Only a different instance calls notify; setting the same resource again does nothing.
		if (v != _photo)
		{
			_photo = v;
			notify(PropertyPhoto);
		}
	}

	public ArrayList<GameResult> getGameResults()
	{
		return _gameResults;
	}

	public void setGameResults(ArrayList<GameResult> v)
	{
		_gameResults = v;
	}

	public Integer getGameRanking()
	{
		return _gameRanking;
	}

	public void setGameRanking(Integer v)
	{
		_gameRanking = v;
	}

	public Integer getGameNumberOfUsers()
	{
		return _gameNumberOfUsers;
	}

	public void setGameNumberOfUsers(Integer v)
	{
		_gameNumberOfUsers = v;
	}

	public Integer getGamePoints()
	{
		return _gamePoints;
	}

	public void setGamePoints(Integer v)
	{
		_gamePoints = v;
	}

	/**
	 * These nested classes are inner, not static, so each instance needs an enclosing
	 * ContainerUser; from outside it is created as user.new Metadata().
	 */
	public class Metadata
	{
		private Integer _id;
		private String _name;

		public Metadata()
		{
		}

		public Metadata(Integer id, String name)
		{
			_id = id;
			_name = name;
		}

		public Integer getId()
		{
			return _id;
		}

		public void setId(Integer v)
		{
			_id = v;
		}

		public String getName()
		{
			return _name;
		}

		public void setName(String v)
		{
			_name = v;
		}
	}

	/**
	 * Base of QuestionText, QuestionSelect, QuestionDateTime and QuestionInput. The subclasses add
	 * only type fields and answer choices, and QuestionText adds nothing.
	 */
	public class QuestionBase
	{
		public static final int TypeIdSelectionSingle = 1;
		public static final int TypeIdSelectionMulti = 2;

		private String _identifier;
		private String _text;
		private boolean _isMandatory;
		private boolean _isVisible;
		private String _condition;

		public String getIdentifier()
		{
			return _identifier;
		}

		public void setIdentifier(String v)
		{
			_identifier = v;
		}

		public boolean isMandatory()
		{
			return _isMandatory;
		}

		public void setMandatory(boolean v)
		{
			_isMandatory = v;
		}

		public String getText()
		{
			return _text;
		}

		public void setText(String v)
		{
			_text = v;
		}

		public String getCondition()
		{
			return _condition;
		}

		public void setCondition(String v)
		{
			_condition = v;
		}

		public boolean getIsVisible()
		{
			return _isVisible;
		}

		public void setIsVisible(boolean v)
		{
			_isVisible = v;
		}
	}

	public class QuestionText extends QuestionBase
	{
	}

	/**
	 * Offers its choices as a list of QuestionAnswer items, each with its own identifier and text.
	 */
	public class QuestionSelect extends QuestionBase
	{
		private Questions.selectTypes _type;
		private ArrayList<QuestionAnswer> _answers;

		public Questions.selectTypes getType()
		{
			return _type;
		}

		public void setType(Questions.selectTypes v)
		{
			_type = v;
		}

		public ArrayList<QuestionAnswer> getAnswers()
		{
			return _answers;
		}

		public void setAnswers(ArrayList<QuestionAnswer> v)
		{
			_answers = v;
		}
	}

	public class QuestionDateTime extends QuestionBase
	{
		private Questions.dateTimeTypes _type;

		public Questions.dateTimeTypes getType()
		{
			return _type;
		}

		public void setType(Questions.dateTimeTypes v)
		{
			_type = v;
		}
	}

	/**
	 * Holds two independent settings taken from Questions: the input type and the keyboard type.
	 */
	public class QuestionInput extends QuestionBase
	{
		private Questions.inputTypes _type;
		private Questions.keyboardTypes _keyboardType;

		public Questions.inputTypes getType()
		{
			return _type;
		}

		public void setType(Questions.inputTypes v)
		{
			_type = v;
		}

		public Questions.keyboardTypes getKeyboardType()
		{
			return _keyboardType;
		}

		public void setKeyboardType(Questions.keyboardTypes v)
		{
			_keyboardType = v;
		}
	}

	public class QuestionAnswer
	{
		private String _identifier;
		private String _text;

		public String getIdentifier()
		{
			return _identifier;
		}

		public void setIdentifier(String v)
		{
			_identifier = v;
		}

		public String getText()
		{
			return _text;
		}

		public void setText(String v)
		{
			_text = v;
		}
	}
}
