package com.alsator.p865.controller;

import android.content.ContentValues;
import android.os.Handler;

import com.content.ContentContainer;
import com.content.ContentHandler;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUsers;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the local Users table in step with the server and fills users lists and user containers
 * from it. Only one users sync runs at a time, and photo downloads are keyed by file name so each
 * file is requested once.
 */
public class UsersHandler extends UserBaseHandler
{
    /**
     * Stored as text and read back with Integer.valueOf. It comes from the users response and is
     * sent with the next users request.
     */
    private static final String SettingsKeyLastTimestamp = "UserTimestamp"; // int
    /**
     * Seconds since the epoch of the last sync that returned a user list, used for the five-minute
     * throttle.
     */
    private static final String SettingsKeyLastSync = "UserLastSync"; // int

    private boolean _usersRequestIsRunning;
    /**
     * Filenames of photos with a request in flight. An entry is removed when the matching
     * RequestResource completes, whether or not it succeeded.
     */
    private ArrayList<String> _resourcesDownloading = new ArrayList<>();
    private Handler _timerLogSearch;

    public UsersHandler()
    {
        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose()
    {
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);
        if (_timerLogSearch != null) _timerLogSearch.removeCallbacksAndMessages(null);
        super.dispose();
    }

    @Override
    protected void userBaseHandlerLoadUser(ContainerUser container)
    {
        super.userBaseHandlerLoadUser(container);

        // we will download the user photo in background
        downloadUserPhoto(container);
    }

    @Override
    protected void userBaseHandlerSaveUser(ContainerUser container)
    {
        super.userBaseHandlerSaveUser(container);

        // we will download any update of the user photo
        downloadUserPhoto(container);
    }

    /**
     * Requests the photo only when it is not on disk, cannot be copied from the assets and is not
     * already being downloaded.
     */
    private void downloadUserPhoto(ContainerUser container)
    {
        if (container.getPhoto() == null) return;
        if (container.getPhoto().getValue() == null) return;

        // create request resource to download file
        String filename = FilenameUtils.getName(container.getPhoto().getHash());

        // check if we are already downloading
        if (_resourcesDownloading.contains(filename)) return;

        // check if file already exists
        File file = new File(Globals.directoryFiles(), filename);
        // The file is named by the hash without any directory part and without extension.
        if (file.exists()) return;

        // if we copied the file from asset then we do not need to download the file
        if (!Globals.copyAssetToFile(file, getContext()))
        {
            // remember filename, so we do not download the same file twice at the same time
            _resourcesDownloading.add(filename);

            // create request to download user photo
            RequestResource request = new RequestResource();
            // The server is asked for hash plus extension, while the file is stored under the bare
            // hash. Line 448 relies on the download path name being equal to the key added above.
            request.setHashWithExtension(filename + "." + container.getPhoto().getExtension());
            request.setDownloadPath(file);
            // Read back in observableCollectionDidAddObject and cast to ContainerUser.
            request.setContext(container); // remember context, so we can identify it when the response is completed
            // The listener marks the request as ours when it completes.
            request.addPropertyChangeListener(this);
            _model.getRequests().add(request);
        }
    }

    /**
     * With now false the five-minute throttle applies. Nothing is sent while a sync runs or the
     * user is logged out, and a skipped call is not retried.
     */
    private void syncUsers(boolean now)
    {
        // ensure that only one users request is running
        if (_usersRequestIsRunning) return;

        // only sync if user is authenticated
        if (!_model.getUser().getIsAuthenticated()) return;

        // ensure that we only sync if last sync was more than 5 minutes ago
        if (!now)
        {
            String value = baseHandlerSettingsLoad(SettingsKeyLastSync);
            // A missing setting counts as 0, so the first sync is never throttled.
            int lastSync = value == null ? 0 : Integer.valueOf(value);
            long now2 = new Date().getTime() / 1000; // convert milliseconds to seconds
            // Example: last sync stored at 1000 s. At 1299 s the difference of 299 is below 300
            // and nothing is sent; from 1300 s on a request goes out.
            if (now2 - lastSync < 1 * 5 * 60) return; // if less than 5 minutes ago we do not sync
        }

        String value = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
        // 0 is sent when no timestamp has been saved yet.
        int timestamp = value == null ? 0 : Integer.valueOf(value);

        // set flag, so another sync will not be done, this will be set to false in observable add object
        _usersRequestIsRunning = true;

        // create request to get users
        RequestUsers request = new RequestUsers();
        request.setTimestamp(timestamp);
        _model.getRequests().add(request);
    }


    /**
     * Rebuilds the container's children from visible users with roleId 0, narrowed by search term,
     * new-chat metadata and group, then sorted. The whole children list is replaced.
     */
    private void updateUsers(ContainerUsers container)
    {
        // get users from user table
        ArrayList<ContentValues> fields = _database.select("Users", "roleId=0 AND isVisible=1",
                "id",
                "identifier",
                "roleId",
                "firstName",
                "lastName",
                "groups");

        // if we have a search filter then filter users
        if (container.getSearchTerm() != null && container.getSearchTerm().length() > 0)
        {
            // go through all users, and remove those which do not match the filter
            for (int i = 0; i < fields.size(); i++)
            {
                ContentValues values = fields.get(i);
                // A row is kept when its first or last name contains the term, ignoring case. Null
                // names never match.
                if (!(values.getAsString("firstName") != null && StringUtils.containsIgnoreCase(values.getAsString("firstName"), container.getSearchTerm())) &&
                        !(values.getAsString("lastName") != null && StringUtils.containsIgnoreCase(values.getAsString("lastName"), container.getSearchTerm())))
                {
                    // After remove(i) the next row shifts into index i, so i is stepped back to
                    // test it. Example: rows A, B, C with A removed at i=0. B now sits at 0, and
                    // i-- followed by i++ checks it.
                    fields.remove(i);
                    i--;
                }
            }
        }

        // for a new chat only keep users which have a metadata entry with id 13
        if (container.isForNewChat())
        {
            // get all userIds which have this metadata entry
            Set<Integer> userIds = new HashSet<>();
            // If select returns null, userIds stays empty and every row is removed below.
            ArrayList<ContentValues> metaSlots = _database.select("UsersMetadata", "metadataId=13", "userId");
            if (metaSlots != null)
            {
                for (ContentValues slot: metaSlots)
                {
                    userIds.add(slot.getAsInteger("userId"));
                }
            }

            // go through all users, and remove those without this metadata entry
            for (int i = 0; i < fields.size(); i++)
            {
                if (!userIds.contains(fields.get(i).getAsInteger("id")))
                {
                    fields.remove(i);
                    i--;
                }
            }
        }

        // if user is not a press person then only show him users of same groups
        if (!Users.isUserInGroup(_model.getUser(), "press"))
        {
            // go through all users, and remove those not in same group
            for (int i = 0; i < fields.size(); i++)
            {
                ContentValues values = fields.get(i);
                // Kept when the current user shares at least one group with the row's groups
                // value.
                if (!Users.isUserInAnyGroup(_model.getUser(), values.getAsString("groups")))
                {
                    fields.remove(i);
                    i--;
                }
            }
        }

        // sort result
        final int sort = container.getSort();
        Collections.sort(fields, new Comparator<ContentValues>()
        {
            @Override
            public int compare(ContentValues first, ContentValues second)
            {
                ArrayList<String> props = new ArrayList<>();
                // Sort value 2 orders by first name, then last name. Any other value orders by
                // last name, then first name.
                if (sort != 2) // by default we sort by lastName
                {
                    props.add("lastName");
                    props.add("firstName");
                }
                else
                {
                    props.add("firstName");
                    props.add("lastName");
                }

                for (String prop: props)
                {
                    String a = first.getAsString(prop);
                    String b = second.getAsString(prop);
                    // Null sorts after any non-null value. When both values of a property are
                    // null, the next property decides.
                    if (a == null && b == null) continue;
                    else if (a != null && b == null) return -1;
                    else if (a == null && b != null) return 1;
                    if (a.compareToIgnoreCase(b) != 0) return a.compareToIgnoreCase(b);
                }
                return 0;
            }
        });

        // get speakers, so we can mark them as speaker when they appear
        ArrayList<ContainerSpeaker> speakers = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerSpeaker.class);
        ArrayList<String> identifiers = new ArrayList<>();
        for (ContainerSpeaker speaker: speakers)
        {
            // Duplicate speaker identifiers are stored once.
            if (!identifiers.contains(speaker.getIdentifier())) identifiers.add(speaker.getIdentifier());
        }

        ArrayList<ContentContainer> children = new ArrayList<>();
        for (ContentValues values: fields)
        {
            // depending on user class we need to create different container
            int userId = values.getAsInteger("id");
            ContainerUser child;
            // The current user always gets a ContainerProfile, even when also a speaker. Speakers
            // get ContainerSpeaker and everyone else ContainerUser.
            if (userId == _model.getUser().getUserId()) child = new ContainerProfile();
            else if (identifiers.contains(values.getAsString("identifier"))) child = new ContainerSpeaker();
            else child = new ContainerUser();
            children.add(child);

            // initialize container
            child.setUserId(userId);
            child.setIdentifier(values.getAsString("identifier"));
            BaseHandler.initializeContainerAll(child);
        }
        container.setChildren(children);
    }

    private void loadUsers(ContainerUsers container)
    {
        syncUsers(false);
        updateUsers(container);
        // The listener is added after the first fill, so later searchTerm and sort changes call
        // updateUsers.
        container.addPropertyChangeListener(this);
    }

    private void unloadUsers(ContainerUsers container)
    {
        container.removePropertyChangeListener(this);
        container.getChildren().clear();
    }

    private void loadUser(ContainerUser container)
    {
        userBaseHandlerLoadUser(container);
    }

    private void unloadUser(ContainerUser container)
    {
    }

    @Override
    protected void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        if (container instanceof ContainerUsers) loadUsers((ContainerUsers) container);
        else if (container instanceof ContainerUser) loadUser((ContainerUser) container);
    }

    @Override
    protected void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        if (container instanceof ContainerUsers) unloadUsers((ContainerUsers) container);
        else if (container instanceof ContainerUser) unloadUser((ContainerUser) container);
    }

    @Override
    protected ContainerBase createContainerWithIdentifier(String identifier)
    {
        ContainerUser user = new ContainerUser();
        user.setIdentifier(identifier);
        userBaseHandlerLoadUser(user);
        // A userId of 0 or below after loading means no stored user matched the identifier, so no
        // container is made.
        if (user.getUserId() <= 0) return null; // user does not exists, so stop here and return null

        return user;
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        // On resume the throttle is skipped; the running flag and authentication still guard the
        // sync.
        syncUsers(true);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // on logout the model get's freed
        if (_model == null) return;

        if (event.getSource() == _model.getUser())
        {
            if (event.getPropertyName().equals("isAuthenticated"))
            {
                // Any change of isAuthenticated starts an immediate sync; syncUsers returns at
                // once when the user is not authenticated.
                syncUsers(true);
            }
        }
        else if (event.getSource() instanceof ContainerUsers)
        {
            final ContainerUsers container = (ContainerUsers) event.getSource();
            if (event.getPropertyName().equals("searchTerm"))
            {
                // Each change of the search term cancels the pending log, so only a term left
                // unchanged for one second is logged. Clearing the term cancels without logging.
                // The list is refreshed at once in every case.
                if (_timerLogSearch != null)
                {
                    _timerLogSearch.removeCallbacksAndMessages(null);
                    _timerLogSearch = null;
                }

                if (container.getSearchTerm() != null && container.getSearchTerm().length() > 0)
                {
                    // The term is captured now, so the log sends the value that started this
                    // timer.
                    final String term = container.getSearchTerm();
                    _timerLogSearch = new Handler();
                    _timerLogSearch.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cleared first, so the field only ever holds a pending log.
                            _timerLogSearch = null;

                            // log search request
                            if (_model.getUser().getCommandAction() != null)
                            {
                                RequestAction action = new RequestAction(1008, null, term);
                                _model.getUser().getCommandAction().execute(action);
                            }
                        }
                    }, 1000);
                }

                updateUsers(container);
            }
            else if (event.getPropertyName().equals("sort"))
            {
                updateUsers(container);
            }
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
    {
        super.observableCollectionDidAddObject(collection, object);

        // check if we are completed requests
        if (collection == _model.getCompletedRequests())
        {
            // The running flag is reset for every outcome, including a failed request with a null
            // response, so a later sync can start.
            if (object instanceof RequestUsers)
            {
                collection.remove(object);
                RequestUsers request = (RequestUsers) object;

                // check if open container is users, so we can notify it
                ContainerBase opened = _model.getOpenedContainers().peek();
                // Only a users container on top of the opened stack is refreshed.
                ContainerUsers container = (opened instanceof ContainerUsers) ? (ContainerUsers) opened : null;

                if (request.getResponse() instanceof RequestUsers.ResponseUsers)
                {
                    RequestUsers.ResponseUsers response = (RequestUsers.ResponseUsers) request.getResponse();

                    // check if there even where new users
                    if (response.getUsers() != null)
                    {
                        // All deletions, saves and both settings are written within one
                        // transaction.
                        _database.beginTransaction();
                        for (RequestUser.ResponseUser responseUser: response.getUsers())
                        {
                            // we never update the current user here
                            if (responseUser.getUserId() == _model.getUser().getUserId()) continue;

                            // check if the user is deleted
                            if (responseUser.getIsDeleted())
                            {
                                // Deleted users are removed from the table, not saved.
                                _database.remove("Users", "id=" + responseUser.getUserId());
                                continue;
                            }

                            // create user object
                            ContainerUser user = new ContainerUser();
                            userBaseHandlerCopyUser(responseUser, user);

                            // save user to database
                            userBaseHandlerSaveUser(user);
                        }

                        // Timestamp and sync time are saved only when the response carries a user
                        // list. Otherwise both stay unchanged and the next sync sends the old
                        // timestamp.
                        baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf(response.getTimestamp()));
                        baseHandlerSettingsSave(SettingsKeyLastSync, String.valueOf((int) (new Date().getTime()/1000)));

                        _database.endTransaction();

                        // inform user container about the update
                        if (container != null) updateUsers(container);
                    }
                }

                // reset flag, so next time users request may run again
                _usersRequestIsRunning = false;
            }
            else if (object instanceof RequestResource)
            {
                RequestResource request = (RequestResource) object;

                // check if it is ours
                if (!request.isListener(this)) return;
                collection.remove(object);

                ContainerUser user = (ContainerUser) request.getContext();

                // we can use photo only if we got a response with status code 0 (okay)
                if (request.getResponse() != null && request.getResponse().getStatusCode() == 0) user.notify("Photo");

                // Removed after any outcome, so a failed download is requested again on the next
                // load or save.
                _resourcesDownloading.remove(request.getDownloadPath().getName());
            }
        }
    }
}
