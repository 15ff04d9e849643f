/*
 * Keeps timeline containers in step with the "Timeline" table. Each container this handler loads
 * gets a feed command, and a timeline container is also filled with child containers built from
 * the table's rows. Rows are read, sorted newest first, cut to the maximum, and rid of entries
 * whose show time is still ahead; the children are rebuilt only when the resulting identifier
 * order differs from the current one. The handler listens to the database, so a change to
 * "Timeline" reloads the timeline on top of the opened stack while it is loading, or else each
 * visible timeline.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.content.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.model.Database;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerTimelineBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TimelineHandler extends BaseHandler implements Database.IDatabaseListener
{
	/**
	 * Cap on rows kept after sorting; the cut happens before future entries are dropped, so fewer
	 * rows than this can remain.
	 */
	final public int MaxItemsInTimeline = 200;

	public TimelineHandler()
	{
		super();
		// Registered for the handler's whole life; dispose unregisters it so table updates stop
		// reaching a disposed handler.
		_database.addListener(this);
	}

	@Override
	public void dispose()
	{
		_database.removeListener(this);
		super.dispose();
	}

	private void loadTimeline(ContainerTimeline container)
	{
		// ### get the items in DB
		ArrayList<ContentValues> timelineItems = _database.select("Timeline", new String[] {"identifier", "dateShow", "containerClass"});
		// ### sort these items with date desc
		Collections.sort(timelineItems, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues lhs, ContentValues rhs)
			{
				// Larger dateShow sorts first, so index 0 is the newest entry and the tail holds
				// the oldest ones that the loop below trims.
				return (rhs.getAsInteger("dateShow").compareTo(lhs.getAsInteger("dateShow")));
			}
		});
		// ### remove the oldest items beyond the maximum
		while (timelineItems.size() > MaxItemsInTimeline)
		{
			timelineItems.remove(timelineItems.size()-1);
		}
		// ### remove entries that show in future
		int currentTimestamp = (int)(new Date().getTime()/1000);
		for (int i = 0; i<timelineItems.size(); i++)
		{
			if (currentTimestamp < timelineItems.get(i).getAsInteger("dateShow"))
			{
				timelineItems.remove(i);
				// Steps back because the removal shifted the next row into index i; without it
				// that row would be skipped.
				i-=1;
			}
		}
		// ### compare results, if equal keep the current timeline
		boolean compareTimelines = true;
		// An empty result never counts as equal, so an empty table always rebuilds and sets an
		// empty child list.
		if ((timelineItems.size() > 0) && (timelineItems.size() == container.getChildren().size()))
		{
			for (int i = 0; compareTimelines && (i<timelineItems.size()); i++)
			{
				// Equality means the same identifiers in the same positions; the loop stops at the
				// first mismatch.
				compareTimelines = timelineItems.get(i).getAsString("identifier").equals(container.getChildren().get(i).getIdentifier());
			}
		}
		else
		{
			compareTimelines = false;
		}
		if (compareTimelines)
		{
			return;
		}
		// ### add timeline to the view
		ArrayList<ContentContainer> arrayChildren = new ArrayList<ContentContainer>();
		for (ContentValues itemValues : timelineItems)
		{
			ContainerTimelineBase containerTimeline = null;
			try
			{
				containerTimeline = (ContainerTimelineBase)createContainerWithClass
						(Class.forName(ContainerBase.class.getName().replace("ContainerBase", "")+itemValues.getAsString("containerClass")));
				if (containerTimeline == null)
				{
					// A null creation ends the load at once, leaving the container's previous
					// children in place.
					return;
				}
			}
			catch (Exception e)
			{
				continue;
			}
			arrayChildren.add(containerTimeline);
			containerTimeline.setParent(container);
			containerTimeline.setIdentifier(itemValues.getAsString("identifier"));
			// Parent and identifier are set before initialization so the child is complete when
			// initialized.
			initializeContainerAll(containerTimeline);
		}
		container.setChildren(arrayChildren);
	}

	private void unloadTimeline(ContainerTimeline container)
	{
		container.getChildren().clear();
	}

	@Override
	protected void loadContainer(ContainerBase container)
	{
		super.loadContainer(container);
		// Every loaded container gets a feed command, not only timelines; unloadContainer disposes
		// it.
		container.setCommandFeed(new RelayCommand(container, this));
		if (container instanceof ContainerTimeline)
		{
			loadTimeline((ContainerTimeline)container);
		}
	}

	@Override
	protected void unloadContainer(ContainerBase container)
	{
		super.unloadContainer(container);
		commandDispose(container.getCommandFeed());
		if (container instanceof ContainerTimeline)
		{
			unloadTimeline((ContainerTimeline)container);
		}
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object commandParam)
	{
		if (command == ((ContainerBase)command.getObject()).getCommandFeed())
		{
			// The feed command is disabled while a timeline is already the top opened container.
			return (!(_model.getOpenedContainers().peek() instanceof ContainerTimeline));
		}
		return super.relayCommandCanExecute(command, commandParam);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object commandParam)
	{
		super.relayCommandExecute(command, commandParam);
		ContainerBase container = (ContainerBase)command.getObject();
		if (command == container.getCommandFeed())
		{
			// Goes home first, so the timeline is shown on top of the home state.
			container.getCommandHome().execute(null);
			showContainerWithClass(ContainerTimeline.class);
		}
	}

	@Override
	public void databaseTableUpdated(Database database, String tablename)
	{
		if (tablename.equals("Timeline"))
		{
			if (_model.getOpenedContainers().peek() instanceof ContainerTimeline) // first check top container
			{
				ContainerTimeline container = (ContainerTimeline)_model.getOpenedContainers().peek();
				// The top timeline is reloaded only while it reports loading.
				if (container.getIsLoading())
				{
					loadTimeline(container);
				}
			}
			else // next check content containers
			{
				ArrayList<ContainerTimeline> containers = getVisibleContainersOfClass(ContainerTimeline.class);
				if (containers.size() > 0)
				{
					for (ContainerTimeline container : containers)
					{
						loadTimeline(container);
					}
				}
			}
		}
	}
}
