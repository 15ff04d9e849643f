/*
 * Runs search for search containers: a term change triggers performSearch, which scores containers
 * under the first opened content container. It then adds matching users, inbox entries and
 * timeline messages, drops entries the content container cannot select and any repeated
 * identifiers, sorts the rest and stores them as the search container's children. Once a term has
 * stayed unchanged for one second, a request action carrying it is sent. Content containers get a
 * search command that opens a search container, and a search container is listened to from load
 * until unload.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.os.Handler;

import com.content.ContentContainer;
import com.content.ContentHandler;
import com.content.ContentProperty;
import com.content.ContentResource;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.RequestAction;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SearchHandler extends BaseHandler {

	/**
	 * Pending delayed action for the last term; null when nothing is scheduled, so performSearch
	 * and dispose know whether to cancel.
	 */
	private Handler _timerLogSearch;

	/**
	 * Drops any pending term action so it cannot run after disposal.
	 */
	@Override
	public void dispose() {
		if (_timerLogSearch != null)
			_timerLogSearch.removeCallbacksAndMessages(null);
		super.dispose();
	}

	private void performSearch(ContainerSearch containerSearch) {
		// Cancelling first means only the newest term is sent. For example, typing three letters
		// within a second sends just the three-letter term.
		if (_timerLogSearch != null) {
			_timerLogSearch.removeCallbacksAndMessages(null);
			_timerLogSearch = null;
		}

		final String term = containerSearch.getTerm();

		// An empty or null term clears the results and leaves no timer pending.
		if (term == null || term.length() == 0) {
			containerSearch.setChildren(new ArrayList<>());
			return;
		}

		// Without an opened container there is no root to search, so the previous results stay as
		// they are.
		if (_model.getOpenedContainers().size() == 0)
			return;

		_timerLogSearch = new Handler();
		_timerLogSearch.postDelayed(new Runnable() {
			@Override
			public void run() {
				_timerLogSearch = null;
				if (_model.getUser().getCommandAction() != null)
					_model.getUser().getCommandAction()
							.execute(new RequestAction(1007, null, term));
			}
		}, 1000);

		// The first opened container is the search root; the cast requires it to be a
		// ContainerContent.
		ContainerContent containerContent = (ContainerContent) _model.getOpenedContainers().get(0);

		ArrayList<ContentContainer> children = new ArrayList<>();

		// Search for containers.
		ArrayList<ContainerBase> containers = ContentHandler.getAllContainerFromParent(containerContent,
				ContainerBase.class);

		// Maps each result parent's identifier to its accumulated score. It is final so the
		// comparator below can read it.
		final ContentValues resultsMatchCountFinal = new ContentValues();

		for (ContainerBase container : containers) {
			// Scores go to the entry that stands for the container, so several hits inside one
			// folder add up on that folder.
			ContainerBase resultableParent = getResultableContainerForContainer(container);
			if (resultableParent == null)
				continue;

			// The root itself and untitled parents are never results.
			if (resultableParent == containerContent || resultableParent.getTitle() == null
					|| resultableParent.getTitle().length() == 0)
				continue;

			// Search for matching terms in properties.
			int resultsMatchCount = 0;
			// Continue from the score that earlier containers already gave this parent.
			if (resultsMatchCountFinal.getAsInteger(resultableParent.getIdentifier()) != null)
				resultsMatchCount = resultsMatchCountFinal.getAsInteger(resultableParent.getIdentifier());

			// A title hit adds 5 and each matching non-resource property adds 1. A container whose
			// title and two properties contain the term adds 7.
			if (container.getTitle() != null && container.getTitle().length() > 0) {
				if (StringUtils.containsIgnoreCase(container.getTitle(), term))
					resultsMatchCount += 5;
			}

			for (ContentProperty property : container.getProperties()) {
				if (property instanceof ContentResource)
					continue;

				if (StringUtils.containsIgnoreCase(property.getValue(), term))
					resultsMatchCount++;
			}

			if (resultsMatchCount <= 0)
				continue;

			// The list check keeps a parent reached through several children from being listed
			// twice, while its score keeps growing.
			if (!children.contains(resultableParent))
				children.add(resultableParent);

			resultsMatchCountFinal.put(resultableParent.getIdentifier(), resultsMatchCount);
		}

		// Search for matching users.
		ContainerUsers containerUsers = new ContainerUsers();
		containerUsers.setSearchTerm(term);
		// Users and inbox entries are filtered by their own containers through the search term.
		// They get no score here.
		loadContainerAll(containerUsers);
		children.addAll(containerUsers.getChildren());

		// Search for matching inbox messages.
		ContainerInbox containerInbox = new ContainerInbox();
		containerInbox.setSearchTerm(term);
		loadContainerAll(containerInbox);
		if (containerInbox.getChildren() != null)
			children.addAll(containerInbox.getChildren());

		// Search for matching messages.
		String where = "text like '%" + containerSearch.getTerm().replace("'", "''") + "%'";
		where += " AND receiverRoleId = 3";
		where += " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000);
		// Message rows whose text contains the term, with single quotes doubled to keep the SQL
		// literal whole, for receiverRoleId 3 and visible before now in epoch seconds (12,345 ms
		// gives 12).
		ArrayList<ContentValues> cMessages = _database.select("Messages", where, new String[] { "identifier" });
		if (cMessages.size() > 0) {
			ArrayList<String> messageIdentifiers = new ArrayList<String>();
			for (ContentValues cMessage : cMessages) {
				String identifier = cMessage.getAsString("identifier");
				if (!messageIdentifiers.contains(identifier))
					messageIdentifiers.add(identifier);
			}

			// Timeline.
			ContainerTimeline containerTimeline = new ContainerTimeline();
			// Results are not built from the rows. The whole timeline is loaded and only entries
			// whose identifier matched are kept, so a matching message absent from the timeline is
			// not listed.
			loadContainerAll(containerTimeline);

			if (containerTimeline.getChildren() != null && containerTimeline.getChildren().size() > 0) {
				for (ContentContainer child : containerTimeline.getChildren()) {
					if (child.getIdentifier() == null)
						continue;

					if (messageIdentifiers.contains(child.getIdentifier()))
						children.add(child);
				}
			}
		}

		// Check if containers can be selected. Check duplicate identifiers.
		if (children.size() > 0) {
			// Stepping back with i-- after a removal keeps the next entry from being skipped.
			// Entries the root's select command refuses are dropped, and later entries with the
			// same identifier are removed, so the first occurrence wins.
			for (int i = 0; i < children.size(); i++) {
				ContentContainer child = children.get(i);

				if (!containerContent.getCommandSelect().canExecute(child)) {
					children.remove(i);
					i--;
					continue;
				}

				if (child.getIdentifier() == null)
					continue;

				for (int j = i + 1; j < children.size(); j++) {
					ContentContainer child2 = children.get(j);

					if (child2.getIdentifier() == null)
						continue;

					if (child.getIdentifier().equals(child2.getIdentifier())) {
						children.remove(j);
						j--;
					}
				}
			}
		}

		// Order results by type, then by matching count.
		Collections.sort(children, new Comparator<ContentContainer>() {
			// Type tiers in order: sessions, PDFs, exact ContainerFolder, websites, users that are
			// not chat users, chat users, messages, then the rest. Within a tier, scored entries
			// precede unscored ones and higher scores come first.
			@Override
			public int compare(ContentContainer container1, ContentContainer container2) {
				if (container1 instanceof ContainerSession && !(container2 instanceof ContainerSession))
					return -1;

				if (container2 instanceof ContainerSession && !(container1 instanceof ContainerSession))
					return 1;

				if (container1 instanceof ContainerPDF && !(container2 instanceof ContainerPDF))
					return -1;

				if (container2 instanceof ContainerPDF && !(container1 instanceof ContainerPDF))
					return 1;

				if (container1.getClass() == ContainerFolder.class && container2.getClass() != ContainerFolder.class)
					return -1;

				if (container2.getClass() == ContainerFolder.class && container1.getClass() != ContainerFolder.class)
					return 1;

				if (container1 instanceof ContainerWebsite && !(container2 instanceof ContainerWebsite))
					return -1;

				if (container2 instanceof ContainerWebsite && !(container1 instanceof ContainerWebsite))
					return 1;

				// ContainerChatUser instances are excluded so that they fall into the next tier.
				if (container1 instanceof ContainerUser && !(container1 instanceof ContainerChatUser)
						&& (!(container2 instanceof ContainerUser) || container2 instanceof ContainerChatUser))
					return -1;

				if (container2 instanceof ContainerUser && !(container2 instanceof ContainerChatUser)
						&& (!(container1 instanceof ContainerUser) || container1 instanceof ContainerChatUser))
					return 1;

				if (container1 instanceof ContainerChatUser && !(container2 instanceof ContainerChatUser))
					return -1;

				if (container2 instanceof ContainerChatUser && !(container1 instanceof ContainerChatUser))
					return 1;

				if (container1 instanceof ContainerMessage && !(container2 instanceof ContainerMessage))
					return -1;

				if (container2 instanceof ContainerMessage && !(container1 instanceof ContainerMessage))
					return 1;

				// Scores are keyed by identifier, so only parents credited in the container pass
				// carry one.
				Integer count1 = resultsMatchCountFinal.getAsInteger(container1.getIdentifier());
				Integer count2 = resultsMatchCountFinal.getAsInteger(container2.getIdentifier());

				if (count1 != null && count2 == null)
					return -1;

				if (count1 == null && count2 != null)
					return 1;

				if (count1 == null && count2 == null)
					return 0;

				// Reversed order puts higher scores first: 7 sorts before 5.
				return count2.compareTo(count1);
			}
		});

		containerSearch.setChildren(children);
	}

	/**
	 * PDFs and websites stand for themselves and ratings are never results. Anything else rises to
	 * its nearest ContainerFolder ancestor, which is itself if it is a folder, or stays itself
	 * when no folder is above it.
	 */
	private ContainerBase getResultableContainerForContainer(ContainerBase container) {
		if (container instanceof ContainerPDF)
			return container;

		if (container instanceof ContainerWebsite)
			return container;

		if (container instanceof ContainerRating)
			return null;

		ContainerBase parent = container;
		while (parent != null) {
			if (parent instanceof ContainerFolder)
				break;

			parent = (ContainerBase) parent.getParent();
		}

		return parent == null ? container : parent;
	}

	/**
	 * Resetting the term before adding the listener keeps the reset from starting a search.
	 */
	private void loadSearch(ContainerSearch containerSearch) {
		containerSearch.setTerm(null);
		containerSearch.addPropertyChangeListener(this);
	}

	private void unloadSearch(ContainerSearch containerSearch) {
		containerSearch.removePropertyChangeListener(this);
	}

	// ---------------------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------------------

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		// Content containers get a search command and search containers start listening.
		// unloadContainer mirrors this by disposing the command or removing the listener.
		if (container instanceof ContainerContent)
			((ContainerContent) container).setCommandSearch(new RelayCommand(container, this));
		else if (container instanceof ContainerSearch)
			loadSearch((ContainerSearch) container);
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		if (container instanceof ContainerContent)
			commandDispose(((ContainerContent) container).getCommandSearch());
		else if (container instanceof ContainerSearch)
			unloadSearch((ContainerSearch) container);
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand relayCommand, Object parameter) {
		if (relayCommand.getObject() instanceof ContainerContent) {
			ContainerContent container = (ContainerContent) relayCommand.getObject();
			// Search cannot be opened again while a search container is already on top of the
			// opened stack.
			if (relayCommand == container.getCommandSearch())
				return !(_model.getOpenedContainers().peek() instanceof ContainerSearch);
		}

		return super.relayCommandCanExecute(relayCommand, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand relayCommand, Object parameter) {
		// The base handler runs first, then a search command opens a ContainerSearch.
		super.relayCommandExecute(relayCommand, parameter);

		if (relayCommand.getObject() instanceof ContainerContent) {
			ContainerContent container = (ContainerContent) relayCommand.getObject();
			if (relayCommand == container.getCommandSearch())
				showContainerWithClass(ContainerSearch.class);
		}
	}

	// --------------------------------------------------------------------------
	// Events
	// --------------------------------------------------------------------------

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof ContainerSearch) {
			ContainerSearch container = (ContainerSearch) evt.getSource();
			// Only term changes start a search.
			if (evt.getPropertyName().equals("term"))
				performSearch(container);
		}
	}
}
