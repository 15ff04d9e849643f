/*
 * Keeps the local Messages, Timeline and Users tables in step with the server and feeds them to
 * the message-related screens. A five-second timer, app resume, push notifications and login
 * changes call syncMessagesIgnoringTimeout, which queues a RequestMessages. Its completion arrives
 * through observableCollectionDidAddObject, which stores users and messages, refreshes open chat
 * lists and unread badges, and records the server timestamp for the next incremental sync.
 * loadContainer and unloadContainer attach and dispose RelayCommands per container type, while
 * relayCommandCanExecute and relayCommandExecute decide and carry out navigation, posting, editing
 * and deleting. Sending with an image runs as an upload first, then a RequestMessage, and the
 * _syncRunning flag spans each outstanding request and drives the loading indicators of visible
 * timeline and message screens.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.content.ContentContainer;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerComments;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMessageEdit;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerNotifications;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestMessage;
import com.alsator.p865.valueObjects.RequestMessages;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class MessagesHandler extends UserBaseHandler {
    /**
     * File names, without directory or extension, of resources whose RequestResource is in flight.
     * downloadMessageResource adds to it so the same file is not queued twice, the RequestResource
     * completion removes it, and updateMessage reads it to show a loading state.
     */
    private ArrayList<String> _resourcesDownloading;
    /**
     * Settings key for the server-supplied timestamp from the last successful RequestMessages
     * response; it is sent back so the next sync fetches only newer changes, and login changes
     * reset it to "0" to force a full fetch.
     */
    private static final String SettingsKeyLastTimestamp = "MessagesLastTimestamp";
    /**
     * Local clock time, in seconds since the epoch, of the last successful sync response;
     * syncMessagesIgnoringTimeout compares it with now to skip syncs within 15 or 30 seconds, and
     * setting it to 0 lets the next check pass.
     */
    private int _syncLastSyncTimestamp;
    /**
     * True from the moment a sync, send or edit request is queued until its completion or upload
     * failure is handled; it blocks overlapping syncs and is copied into isLoading of visible
     * timeline and message screens.
     */
    private boolean _syncRunning;
    /**
     * Posts the repeating sync check; created on resume and set to null on pause.
     */
    private Handler _syncTimer;

    /**
     * Subscribes to the current user's property changes and to completed requests; dispose removes
     * both subscriptions, so the two must stay balanced.
     */
    public MessagesHandler() {
        _resourcesDownloading = new ArrayList<String>();
        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    /**
     * Removes the two listeners added by the constructor before the base disposal, so this handler
     * stops reacting to login changes and request completions.
     */
    @Override
    public void dispose() {
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);
        super.dispose();
    }

    /**
     * Refreshes every opened container and every visible inbox, unlike the one-container overload.
     */
    private void updateState() {
        updateState(null);
    }

    /**
     * Doubles single quotes so a value can be placed inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; null is returned as null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Recomputes unread badges. With a container, only that container is updated, and only if it
     * is on the opened stack; with null, every opened container gets the counts and visible
     * inboxes are rebuilt, since read flags change their content.
     */
    private void updateState(ContainerBase container) {
        if (container != null && !_model.getOpenedContainers().contains(container))
            return;
        // Counts every unread message that is already visible, notifications included, using the
        // current time in seconds as the visibility cutoff.
        int unreadMessages = _database.rowCount("Messages", "isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
        int unreadNotifications = 0;
        // Messages with sender role 4 are counted separately as notifications and then subtracted,
        // so the two badges do not overlap; e.g. 7 unread with 2 from sender role 4 gives 5
        // messages and 2 notifications. When signed out nothing is subtracted.
        if (_model.getUser().getIsAuthenticated())
            unreadNotifications = _database.rowCount("Messages", "senderRoleId=4 AND isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
        unreadMessages -= unreadNotifications;

        if (container != null) {
            container.setMessagesUnread(unreadMessages);
            // The notification badge is written only where that container's notifications command
            // is enabled, which relayCommandCanExecute limits to opened containers while a
            // ContainerContent is on top.
            if (container.getCommandNotifications() != null && container.getCommandNotifications().canExecute(null))
                container.setNotificationsUnread(unreadNotifications);
        } else {
            for (ContainerBase _container : _model.getOpenedContainers()) {
                _container.setMessagesUnread(unreadMessages);
                if (_container.getCommandNotifications() != null && _container.getCommandNotifications().canExecute(null))
                    _container.setNotificationsUnread(unreadNotifications);
            }

            for (ContainerInbox _container : getVisibleContainersOfClass(ContainerInbox.class))
                loadInbox(_container);
        }
    }

    /**
     * Acts on a notification or message payload map. With justCheck true it only reports whether
     * the payload would be handled; otherwise it also performs the action. Keys are tried in
     * order, so a payload with key "2" never reaches the later branches. Returns false for null
     * data or while login is not completed.
     */
    private boolean handleMessageData(HashMap<String, Object> data, boolean justCheck) {
        if (data == null)
            return false;
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
            return false;
        // Key "2" holds an identifier turned into a container by createContainerWithIdentifierAll;
        // the top container selects it when its select command accepts it.
        if (data.get("2") != null) {
            if (!justCheck) {
                ContainerBase container = createContainerWithIdentifierAll((String) data.get("2"));
                if (container != null) {
                    // A container without a load command has not been initialized yet, so it is
                    // initialized before selection.
                    if (container.getCommandLoad() == null)
                        initializeContainerAll(container);
                    ContainerBase current = _model.getOpenedContainers().peek();
                    if (current != null && current.getCommandSelect() != null && current.getCommandSelect().canExecute(container))
                        current.getCommandSelect().execute(container);
                }
            }
            return true;

        } else if (data.get("1") != null) {
            if (!justCheck) {
                ContainerWebsite container = new ContainerWebsite();
                container.setPath((String) data.get("1"));
                initializeContainerAll(container);
                _model.getOpenedContainers().push(container);
            }
            return true;

        } else if (data.get("sender") != null && data.get("senderRoleId") != null && ((Double) data.get("senderRoleId")).intValue() == Users.RoleUser) {
            if (!justCheck) {
                ContainerUser containerUser = new ContainerUser();
                containerUser.setIdentifier((String) data.get("sender"));
                userBaseHandlerLoadUser(containerUser);
                // A null title after loading means the sender is not known locally, so no chat is
                // opened, yet the payload still counts as handled.
                if (containerUser.getTitle() != null) {
                    ContainerChat containerChat = new ContainerChat();
                    containerChat.setTargetIdentifier((String) data.get("sender"));
                    containerChat.setUserChat(containerUser);
                    initializeContainerAll(containerChat);
                    _model.getOpenedContainers().push(containerChat);
                }
            }
            return true;

        } else if (data.get("receiverRoleId") != null && ((Double) data.get("receiverRoleId")).intValue() == 3) {
            if (!justCheck) {
                ContainerBase currentContainer = _model.getOpenedContainers().peek();
                if (currentContainer != null && currentContainer.getCommandFeed() != null && currentContainer.getCommandFeed().canExecute(null))
                    currentContainer.getCommandFeed().execute(null);
            }
            return true;

        } else
            return false;
    }

    /**
     * Builds message containers for a conversation, a target or a sender role, marks them read and
     * returns them sorted. Returns null when signed out or when no selector is given. A positive
     * senderRoleId takes precedence, and the other arguments are then not used in the query.
     */
    private ArrayList<ContentContainer> loadMessagesWithTargetIdentifierOrUserId(String targetIdentifier, int userId, int senderRoleId, boolean fromNewToOld) {
        if (!_model.getUser().getIsAuthenticated())
            return null;
        if (targetIdentifier == null && userId == 0 && senderRoleId == 0)
            return null;

        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        // Whichever of identifier or user id is missing is looked up in the Users table so both
        // directions of a conversation can be queried; if the lookup finds nothing, userId stays 0
        // and the identifier stays as given.
        if (userId == 0 && targetIdentifier != null) {
            ArrayList<ContentValues> userValues = _database.select("Users", "identifier='" + escapeSql(targetIdentifier) + "'", "id");
            if (userValues.size() > 0)
                userId = userValues.get(0).getAsInteger("id");

        } else if (userId > 0 && targetIdentifier == null) {
            ArrayList<ContentValues> userValues = _database.select("Users", "id=" + userId, "identifier");
            if (userValues.size() > 0)
                targetIdentifier = userValues.get(0).getAsString("identifier");
        }

        // Only messages whose visibleFrom is already in the past are selected; scheduled ones stay
        // hidden.
        if (senderRoleId > 0)
            values.addAll(_database.select("Messages", "senderRoleId=" + senderRoleId + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), "identifier", "visibleFrom", "isRead"));
        else {
            // With a known user, a conversation is the union of messages that user sent to the
            // given identifier and messages sent to the current user's identifier under the
            // resolved user id.
            if (userId > 0) {
                values.addAll(_database.select("Messages", "targetIdentifier='" + escapeSql(targetIdentifier) + "' AND userId=" + _model.getUser().getUserId() + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), "identifier", "visibleFrom", "isRead"));
                values.addAll(_database.select("Messages", "targetIdentifier='" + escapeSql(_model.getUser().getIdentifier()) + "' AND userId=" + userId + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), "identifier", "visibleFrom", "isRead"));

            } else
                values.addAll(_database.select("Messages", "targetIdentifier='" + escapeSql(targetIdentifier) + "' AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), "identifier", "visibleFrom", "isRead"));
        }

        // Each unread row is reloaded in full and saved back with isRead set; badges are
        // recomputed only if at least one row changed.
        boolean updateState = false;
        for (ContentValues _values : values) {
            if (_values.getAsBoolean("isRead") != true) {
                ContentValues content = _database.select("Messages", "identifier='" + escapeSql(_values.getAsString("identifier")) + "'").get(0);
                content.put("isRead", true);
                _database.save("Messages", content, "identifier='" + escapeSql(_values.getAsString("identifier")) + "'");
                updateState = true;
            }
        }
        if (updateState)
            updateState();

        // A second cutoff taken after marking; rows later than it are removed, stepping the index
        // back after each removal so the following row is not skipped.
        int timestamp = (int) (new Date().getTime() / 1000);

        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getAsInteger("visibleFrom") > timestamp) {
                values.remove(i);
                i--;
            }
        }

        // With fromNewToOld true the comparator orders by visibleFrom ascending, oldest first;
        // with false the operands are swapped, giving newest first.
        final boolean _fromNewToOld = fromNewToOld;
        Collections.sort(values, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues first, ContentValues second){
                int result = 0;

                Integer firstTimestamp = _fromNewToOld ? first.getAsInteger("visibleFrom") : second.getAsInteger("visibleFrom");
                Integer secondTimestamp = _fromNewToOld ? second.getAsInteger("visibleFrom") : first.getAsInteger("visibleFrom");
                result = firstTimestamp.compareTo(secondTimestamp);
                return result;
            }
        });

        // Only the ascending list is trimmed, from the front, which keeps the 25 newest; e.g. 30
        // messages with visibleFrom 1 to 30 end up as 6 to 30. The descending list is returned in
        // full.
        if (fromNewToOld) {
            while (values.size() > 25)
                values.remove(0);
        }

        // Each row becomes a fully loaded ContainerMessage, which reads its row again and may
        // start its resource download.
        ArrayList<ContentContainer> containers = new ArrayList<ContentContainer>();
        for (ContentValues _value : values) {
            ContainerMessage message = loadMessageWithIdentifier(_value.getAsString("identifier"));
            containers.add(message);
        }
        return containers;
    }

    /**
     * Creates, initializes and fills a ContainerMessage from its stored row; the container is not
     * pushed onto the opened stack.
     */
    private ContainerMessage loadMessageWithIdentifier(String identifier) {
        ContainerMessage container = new ContainerMessage();
        container.setIdentifier(identifier);
        initializeContainerAll(container);
        updateMessage(container);
        return container;
    }

    /**
     * Fills a ContainerMessage from the Messages row with its identifier; a null identifier or a
     * missing row leaves the message unset.
     */
    private void updateMessage(ContainerMessage container) {
        if (container.getIdentifier() == null)
            return;
        ArrayList<ContentValues> values = _database.select("Messages", "identifier='" + escapeSql(container.getIdentifier()) + "'");
        if (values.size() == 0)
            return;

        ContentValues value = values.get(0);
        // ResponseMessage is an inner class, so an outer RequestMessage instance is created just
        // to construct it.
        RequestMessage.ResponseMessage message = new RequestMessage().new ResponseMessage();
        container.setMessage(message);
        message.setMessageId(value.getAsInteger("id"));
        message.setIdentifier(container.getIdentifier());
        message.setUserId(value.getAsInteger("userId"));
        message.setTargetIdentifier(value.getAsString("targetIdentifier"));
        message.setSenderRoleId(value.getAsInteger("senderRoleId"));
        message.setReceiverRoleId(value.getAsInteger("receiverRoleId"));
        message.setCreatedOn(value.getAsInteger("createdOn"));
        message.setVisibleFrom(value.getAsInteger("visibleFrom"));
        message.setText(value.getAsString("text"));
        // Data is cleared first so a row without data, or with data that parses to null, leaves no
        // stale map.
        message.setData(null);

        // Placeholders are replaced only in messages addressed to the current user, comparing
        // identifiers case-insensitively.
        if (message.getText() != null && _model.getUser().getIdentifier() != null && message.getTargetIdentifier() != null && message.getTargetIdentifier().equalsIgnoreCase(_model.getUser().getIdentifier()))
            message.setText(textByReplacingPlaceholdersInText(message.getText()));
        if (value.get("data") != null) {
            Gson gson = new Gson();
            // The JSON is parsed into an untyped map, so numbers come back as Double, which
            // handleMessageData relies on.
            HashMap<String, Object> data = gson.fromJson(value.getAsString("data"), new TypeToken<HashMap<String, Object>>(){}.getType());
            if (data != null)
                message.setData(data);
        }
        // The stored resourceHash is "name.ext". The name becomes an absolute path in the files
        // directory without extension, which is where downloadMessageResource keeps the file; the
        // extension is kept separately.
        if (value.getAsString("resourceHash") != null) {
            FTResponseResource resource = new FTResponseResource();
            resource.setHash(new File(Globals.directoryFiles(), FilenameUtils.removeExtension(value.getAsString("resourceHash"))).getAbsolutePath());
            resource.setExtension(FilenameUtils.getExtension(value.getAsString("resourceHash")));
            resource.setPixelWidth(value.getAsInteger("resourceWidth"));
            resource.setPixelHeight(value.getAsInteger("resourceHeight"));
            container.getMessage().setResource(resource);
            // Starting the download may add the file name to _resourcesDownloading, so the loading
            // flag is read afterwards: true while a download is pending, false when the file
            // already existed or was copied from the app assets.
            downloadMessageResource(resource);
            container.setIsLoading(_resourcesDownloading.contains(FilenameUtils.getName(container.getMessage().getResource().getHash())));
        }

        // The title is the identifier itself; the sender is loaded as a separate ContainerUser by
        // user id.
        container.setTitle(container.getIdentifier());

        container.setSender(new ContainerUser());
        container.getSender().setUserId(container.getMessage().getUserId());
        loadContainerAll(container.getSender());
    }

    /**
     * Inserts or updates the Messages row for a server message, decides its read state and keeps
     * its Timeline entry in step. Always returns true.
     */
    private boolean saveMessage(RequestMessage.ResponseMessage message) {
        ArrayList<ContentValues> values = _database.select("Messages", "identifier='" + escapeSql(message.getIdentifier()) + "'");
        ContentValues value;
        if (values.size() > 0)
            value = values.get(0);
        else
            value = new ContentValues();

        // An existing row is reused so its other columns survive, while the data and resource
        // columns are reset to null below so values dropped by the server do not linger.
        value.put("id", message.getMessageId());
        value.put("identifier", message.getIdentifier());
        value.put("userId", message.getUserId());
        // Storing an empty target as null makes empty and missing targets look the same to every
        // later null check.
        value.put("targetIdentifier", message.getTargetIdentifier() != null && message.getTargetIdentifier().length() > 0 ? message.getTargetIdentifier() : null);
        value.put("senderRoleId", message.getSenderRoleId());
        value.put("receiverRoleId", message.getReceiverRoleId());
        value.put("createdOn", message.getCreatedOn());
        value.put("visibleFrom", message.getVisibleFrom());
        value.put("text", message.getText());
        value.putNull("data");
        value.putNull("resourceHash");
        value.putNull("resourceWidth");
        value.putNull("resourceHeight");
        if (message.getData() != null) {
            Gson gson = new Gson();
            String dataJson = gson.toJson(message.getData());
            if (dataJson != null)
                value.put("data", dataJson);
        }
        if (message.getResource() != null) {
            // The resource is stored as base name plus extension, e.g. hash "/files/abc" with
            // extension "jpg" becomes "abc.jpg", which updateMessage splits again.
            value.put("resourceHash", FilenameUtils.getBaseName(message.getResource().getHash()) + "." + message.getResource().getExtension());
            value.put("resourceWidth", message.getResource().getPixelWidth());
            value.put("resourceHeight", message.getResource().getPixelHeight());
            downloadMessageResource(message.getResource());
        }

        // Own messages and messages addressed to another identifier count as read. An incoming
        // message counts as read only if the chat list on top has a target equal to the message
        // target or to the sender's identifier; e.g. a message from user 9 to the current user is
        // read while user 9's chat is on top. Messages without a target stay unread unless sent by
        // the current user.
        message.setIsRead(false);
        message.setIsRead(message.getIsRead() || message.getUserId() == _model.getUser().getUserId());
        message.setIsRead(message.getIsRead() || (message.getTargetIdentifier() != null && !message.getTargetIdentifier().equals(_model.getUser().getIdentifier())));
        if (message.getIsRead() == false && message.getTargetIdentifier() != null) {
            ContainerBase topContainer = _model.getOpenedContainers().peek();
            ContainerMessages currentMessages = topContainer instanceof ContainerMessages ? (ContainerMessages) topContainer : null;

            if (currentMessages != null && currentMessages.getTargetIdentifier() != null) {
                message.setIsRead(currentMessages != null && message.getTargetIdentifier().equals(currentMessages.getTargetIdentifier()));
                if (message.getIsRead() == false) {
                    // When the targets differ, the sender's identifier is looked up, because in a
                    // one-to-one chat incoming messages target the current user rather than the
                    // chat partner.
                    ArrayList<ContentValues> values2 = _database.select("Users", "id=" + message.getUserId(), "identifier");
                    if (values2.size() > 0) {
                        String identifier = values2.get(0).getAsString("identifier");
                        message.setIsRead(currentMessages.getTargetIdentifier().equals(identifier));
                    }
                }
            }
        }
        value.put("isRead", message.getIsRead());
        _database.save("Messages", value, "identifier='" + escapeSql(message.getIdentifier()) + "'");

        // The Timeline entry is always removed and recreated only for timeline messages, so a
        // message whose receiver role is no longer the timeline loses its entry. The entry records
        // the display time, the container class and this handler's simple class name.
        _database.remove("Timeline", "identifier='" + escapeSql(message.getIdentifier()) + "'");
        if (message.getReceiverRoleId() == Users.RoleTimeline) {
            ContentValues valuesTimeline = new ContentValues();
            valuesTimeline.put("identifier", message.getIdentifier());
            valuesTimeline.put("dateShow", message.getVisibleFrom());
            valuesTimeline.put("containerClass", "ContainerMessage");
            valuesTimeline.put("delegate", this.getClass().getSimpleName());
            _database.save("Timeline", valuesTimeline);
        }

        return true;
    }

    /**
     * Builds a separate ResponseMessage with the same property values for a request, so the
     * request does not hold the on-screen message object. The resource hash, which updateMessage
     * set to a local absolute path without extension, is reduced to its base name, e.g.
     * "/files/abc" becomes "abc".
     */
    private RequestMessage.ResponseMessage cloneMessage(RequestMessage.ResponseMessage message) {
        RequestMessage.ResponseMessage copy = new RequestMessage().new ResponseMessage();
        for (String key : message.getProperties().keySet()) {
            Object o = message.getProperty(key);
            copy.setProperty(key, o);
        }
        if (message.getResource() != null) {
            copy.setResource(new FTResponseResource());
            for (String key : message.getResource().getProperties().keySet()) {
                Object o = message.getResource().getProperty(key);
                copy.getResource().setProperty(key, o);
            }
            copy.getResource().setHash(FilenameUtils.getBaseName(copy.getResource().getHash()));
        }
        return copy;
    }

    /**
     * Makes sure the file for a resource exists locally under its base name in the files
     * directory. It returns early for a null resource or hash, a download already in flight, an
     * existing file or a successful copy from the app assets; otherwise it records the name and
     * queues a RequestResource whose completion observableCollectionDidAddObject handles.
     */
    private void downloadMessageResource(FTResponseResource resource) {
        if (resource == null)
            return;
        if (resource.getHash() == null)
            return;

        File file = new File(Globals.directoryFiles(), FilenameUtils.getBaseName(resource.getHash()));
        if (_resourcesDownloading.contains(file.getName()))
            return;
        if (file.exists())
            return;

        if (Globals.copyAssetToFile(file, getContext()))
            return;
        else if (file.exists() || _resourcesDownloading.contains(file.getName()))
            return;

        // The name is recorded before queuing so a second call for the same resource, such as
        // saveMessage followed by updateMessage, returns early.
        _resourcesDownloading.add(file.getName());

        RequestResource request = new RequestResource();
        // Registering as listener marks the request as this handler's; the completion branch
        // ignores RequestResource items without it.
        request.addPropertyChangeListener(this);
        request.setHashWithExtension(FilenameUtils.getBaseName(resource.getHash()) + "." + resource.getExtension());
        request.setDownloadPath(file);
        _model.getRequests().add(request);
    }

    /**
     * Starts an incremental sync unless one is running or the user is signed out. Without ignore,
     * a minimum interval since the last successful sync applies: 15 seconds with a chat list on
     * top, otherwise 30; e.g. last sync at 1000 and now 1020 passes only with a chat on top.
     * Returns whether a request was queued.
     */
    private boolean syncMessagesIgnoringTimeout(boolean ignore) {
        if (_syncRunning)
            return false;
        if (!_model.getUser().getIsAuthenticated())
            return false;

        if (!ignore) {
            int interval = _model.getOpenedContainers().peek() instanceof ContainerMessages ? 15 : 30;
            if (((int) (new Date().getTime() / 1000)) - _syncLastSyncTimestamp < interval)
                return false;
        }
        // The flag is set before updating indicators so visible screens show loading; the
        // RequestMessages completion clears it.
        _syncRunning = true;

        updateTimelineAndMessages();

        RequestMessages request = new RequestMessages();
        // The stored server timestamp, or 0 when none is saved, asks the server for changes since
        // then.
        String timestamp = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
        request.setTimestamp(timestamp != null ? Integer.valueOf(timestamp) : 0);
        _model.getRequests().add(request);

        return true;
    }

    /**
     * Sets the comments count to the number of visible messages targeting the container's
     * identifier; containers without identifier are skipped.
     */
    private void updateContainer(ContainerBase container) {
        if (container.getIdentifier() == null)
            return;
        container.setCommentsCount(_database.rowCount("Messages", "targetIdentifier='" + escapeSql(container.getIdentifier()) + "' AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000)));
    }

    /**
     * Copies _syncRunning into the loading flag of visible chat lists, message editors and
     * timelines; called after each change of the flag.
     */
    private void updateTimelineAndMessages() {
        ArrayList<ContainerBase> containersWithMessages = new ArrayList<ContainerBase>();
        containersWithMessages.addAll(getVisibleContainersOfClass(ContainerMessages.class));
        containersWithMessages.addAll(getVisibleContainersOfClass(ContainerMessageEdit.class));
        for (ContainerBase containerBase : containersWithMessages)
            containerBase.setIsLoading(_syncRunning);

        for (ContainerTimeline container : getVisibleContainersOfClass(ContainerTimeline.class))
            container.setIsLoading(_syncRunning);
    }

    private void loadTimeline(ContainerTimeline containerTimeline) {
        containerTimeline.setIsLoading(_syncRunning);
    }

    private void unloadTimeline(ContainerTimeline containerTimeline) {
    }

    /**
     * Rebuilds the inbox children: a fixed calendar container, optionally the concierge user, then
     * one ContainerChatUser per conversation partner ordered by the time of the latest message
     * with them, newest first. Does nothing when signed out.
     */
    private void loadInbox(ContainerInbox container) {
        if (!_model.getUser().getIsAuthenticated())
            return;
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        String condition = "visibleFrom < " + String.valueOf(new Date().getTime() / 1000);
        // A search term restricts both queries to text containing it, with single quotes doubled
        // as in escapeSql.
        if (container.getSearchTerm() != null)
            condition += " AND text LIKE '%" + container.getSearchTerm().replace("'", "''") + "%'";

        // Incoming messages to the current user, keyed by sender user id; rows with sender role 4
        // are left out.
        for (ContentValues _values : _database.select("Messages", "targetIdentifier='" + escapeSql(_model.getUser().getIdentifier()) + "' AND " + condition, "userId", "visibleFrom", "isRead", "senderRoleId")) {
            if (_values.getAsInteger("senderRoleId") == 4)
                continue;
            values.add(_values);
        }

        // Outgoing messages contribute their recipient, mapping the target identifier to a user id
        // through the Users table. Rows without a target, with receiver role 3, or whose target is
        // not known locally are left out.
        for (ContentValues _values : _database.select("Messages", "userId=" + _model.getUser().getUserId() + " AND " + condition, "targetIdentifier", "visibleFrom", "receiverRoleId")) {
            if (_values.getAsString("targetIdentifier") == null || _values.getAsInteger("receiverRoleId") == 3)
                continue;
            ArrayList<ContentValues> userValues = _database.select("Users", "identifier='" + escapeSql(_values.getAsString("targetIdentifier")) + "'", "id");
            if (userValues.size() > 0) {
                ContentValues userValue = userValues.get(0);
                ContentValues value = new ContentValues();
                value.put("userId", userValue.getAsInteger("id"));
                value.put("visibleFrom", _values.getAsInteger("visibleFrom"));
                values.add(value);
            }
        }

        int timestamp = (int) (new Date().getTime() / 1000);

        // Keeps the latest visibleFrom per partner; e.g. partner 5 at 100 and 200 and partner 8 at
        // 150 give {5: 200, 8: 150}, which the sort below orders as 5, then 8.
        final HashMap<Integer, Integer> finalUniqueUserIds = new HashMap<Integer, Integer>();
        for (ContentValues _values : values) {
            if (_values.getAsInteger("visibleFrom") > timestamp)
                continue;
            Integer userId = _values.getAsInteger("userId");
            Integer itemTimestamp = _values.getAsInteger("visibleFrom");
            if (!finalUniqueUserIds.containsKey(userId))
                finalUniqueUserIds.put(userId, itemTimestamp);
            else if (itemTimestamp > finalUniqueUserIds.get(userId))
                finalUniqueUserIds.put(userId, itemTimestamp);
        }

        ArrayList<Integer> userIds = new ArrayList<Integer>(finalUniqueUserIds.keySet());
        // Sorts descending by each partner's latest time by comparing the second value to the
        // first.
        Collections.sort(userIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second){
                int result = 0;

                Integer firstTimestamp = finalUniqueUserIds.get(first.intValue());
                Integer secondTimestamp = finalUniqueUserIds.get(second.intValue());
                result = secondTimestamp.compareTo(firstTimestamp);
                return result;
            }
        });

        ArrayList<ContentContainer> containers = new ArrayList<ContentContainer>();

        // Built from a fixed identifier and left out when creation returns null.
        ContainerBase containerCalendar = createContainerWithIdentifierAll("d992bf34-ad3a-5879-ddcd-3a5a971ba43f");
        if (containerCalendar != null)
            containers.add(containerCalendar);

        boolean conciergeFound = false;
        // The concierge user is listed only if present in Users, confirmed, and not already among
        // the conversation partners, where it would otherwise appear twice.
        if (_database.rowCount("Users", "identifier='concierge'") > 0) {
            ContainerUser user = new ContainerUser();
            user.setIdentifier("concierge");
            userBaseHandlerLoadUser(user);
            for (Integer userId : userIds) {
                if (userId == user.getUserId()) {
                    conciergeFound = true;
                    break;
                }
            }
            if (!conciergeFound && user.getIsConfirmed()) {
                initializeContainerAll(user);
                containers.add(user);
            }
        }

        // Partners follow the calendar and concierge entries, in the sorted order.
        for (Integer userId : userIds) {
            ContainerChatUser containerChatUser = new ContainerChatUser();
            containers.add(containerChatUser);
            containerChatUser.setUserId(userId);
            initializeContainerAll(containerChatUser);
        }

        container.setChildren(containers);
    }

    /**
     * The cast selects the ArrayList overload of setChildren for the null argument.
     */
    private void unloadInbox(ContainerInbox container) {
        container.setChildren((ArrayList<ContentContainer>) null);
    }

    /**
     * Reloads a chat or notifications list from the database. Notifications select by the
     * notifications sender role, newest first and without a cap; other lists select by target
     * identifier, oldest first, capped at the 25 newest. Loading marks the shown messages read, so
     * badges are recomputed afterwards.
     */
    private void updateMessages(ContainerMessages container) {
        container.setIsLoading(_syncRunning);

        int senderRoleId = 0;
        boolean asc = true;
        if (container instanceof ContainerNotifications) {
            senderRoleId = Users.RoleNotifications;
            asc = false;
        }
        ArrayList<ContentContainer> containers = loadMessagesWithTargetIdentifierOrUserId(container.getTargetIdentifier(), 0, senderRoleId, asc);
        if (containers != null) {
            // Each message gets the list as parent, which canSelectContainer checks.
            for (ContentContainer _container : containers)
                _container.setParent(container);
        }
        // Children become null when signed out or when the list has no target and is not a
        // notifications list.
        container.setChildren(containers);
        updateState();
    }

    /**
     * Creates the submit command before the first load and listens to the list so text and image
     * edits re-evaluate that command in propertyChange.
     */
    private void loadMessages(ContainerMessages container) {
        container.setCommandSubmit(new RelayCommand(container, this));
        updateMessages(container);
        container.addPropertyChangeListener(this);
    }

    private void unloadMessages(ContainerMessages container) {
        // Reverses loadMessages before clearing the children.
        commandDispose(container.getCommandSubmit());
        container.removePropertyChangeListener(this);
        container.getChildren().clear();
        // The notification count of the screen below was skipped while this list was on top.
        updateState();
    }

    /**
     * Gives a user container its chat command and a badge with the number of visible unread
     * messages sent by that user.
     */
    private void loadUser(ContainerUser container) {
        container.setCommandChat(new RelayCommand(container, this));
        int unread = _database.rowCount("Messages", "userId=" + container.getUserId() + " AND isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
        container.setBadgeCount(unread);
    }

    private void unloadUser(ContainerUser container) {
        commandDispose(container.getCommandChat());
    }

    /**
     * Fills the message before creating edit and reply commands; relayCommandCanExecute decides
     * when they are enabled.
     */
    private void loadMessage(ContainerMessage container) {
        updateMessage(container);
        container.setCommandEdit(new RelayCommand(container, this));
        container.setCommandReply(new RelayCommand(container, this));
    }

    private void unloadMessage(ContainerMessage container) {
        commandDispose(container.getCommandEdit());
        commandDispose(container.getCommandReply());
    }

    /**
     * Every container gets the comment, post, start-chat, inbox and notifications commands, then
     * its badges, then type-specific setup, and finally its comments count. The instanceof chain
     * stops at the first match, so a container satisfying several types is set up only by the
     * earliest branch; save and delete are added only for a ContainerMessageEdit reached through
     * the ContainerMessage branch.
     */
    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        container.setCommandComment(new RelayCommand(container, this));
        container.setCommandPost(new RelayCommand(container, this));
        container.setCommandStartChat(new RelayCommand(container, this));
        container.setCommandInbox(new RelayCommand(container, this));
        container.setCommandNotifications(new RelayCommand(container, this));
        // Badges are set for this container alone, and updateState skips it unless it is already
        // on the opened stack.
        updateState(container);
        if (container instanceof ContainerTimeline)
            loadTimeline((ContainerTimeline) container);
        else if (container instanceof ContainerInbox)
            loadInbox((ContainerInbox) container);
        else if (container instanceof ContainerMessages)
            loadMessages((ContainerMessages) container);
        else if (container instanceof ContainerMessage) {
            loadMessage((ContainerMessage) container);
            if (container instanceof ContainerMessageEdit) {
                ContainerMessageEdit containerEdit = (ContainerMessageEdit) container;
                containerEdit.setCommandSave(new RelayCommand(container, this));
                containerEdit.setCommandDelete(new RelayCommand(container, this));
            }
        } else if (container instanceof ContainerUser)
            loadUser((ContainerUser) container);

        updateContainer(container);
    }

    /**
     * Mirrors loadContainer: the shared commands are disposed for every container, then the same
     * instanceof chain releases type-specific commands and listeners.
     */
    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);
        commandDispose(container.getCommandComment());
        commandDispose(container.getCommandPost());
        commandDispose(container.getCommandStartChat());
        commandDispose(container.getCommandInbox());
        commandDispose(container.getCommandNotifications());
        if (container instanceof ContainerTimeline)
            unloadTimeline((ContainerTimeline) container);
        else if (container instanceof ContainerInbox)
            unloadInbox((ContainerInbox) container);
        else if (container instanceof ContainerMessages)
            unloadMessages((ContainerMessages) container);
        else if (container instanceof ContainerMessage) {
            unloadMessage((ContainerMessage) container);
            if (container instanceof ContainerMessageEdit) {
                ContainerMessageEdit containerEdit = (ContainerMessageEdit) container;
                commandDispose(containerEdit.getCommandSave());
                commandDispose(containerEdit.getCommandDelete());
            }
        } else if (container instanceof ContainerUser)
            unloadUser((ContainerUser) container);
    }

    /**
     * For messages, a payload handleMessageData can act on always allows selection; inside a
     * message list, selection needs a confirmed author with the plain user role; messages from the
     * RoleTwitter or RoleFacebook sender roles cannot be selected. Other containers are allowed.
     */
    @Override
    public boolean canSelectContainer(ContainerBase container) {
        if (container instanceof ContainerMessage) {
            ContainerMessage message = (ContainerMessage) container;
            if (message.getMessage() != null && message.getMessage().getData() != null && handleMessageData(message.getMessage().getData(), true))
                return true;
            if (message.getParent() instanceof ContainerMessages && !(message.getUser() != null && message.getUser().getIsConfirmed() && message.getUser().getRoleId() == Users.RoleUser))
                return false;
            if (message.getMessage() != null && (message.getMessage().getSenderRoleId() == Users.RoleTwitter || message.getMessage().getSenderRoleId() == Users.RoleFacebook))
                return false;
        }
        return true;
    }

    /**
     * Opens a chat for a ContainerChatUser; for a message, runs its payload action or, failing
     * that, opens the author's profile. Returns false for other types.
     */
    @Override
    public boolean selectContainer(ContainerBase container) {
        if (container instanceof ContainerChatUser) {
            ContainerChatUser containerChatUser = (ContainerChatUser) container;
            ContainerChat containerChat = new ContainerChat();
            containerChat.setTargetIdentifier(containerChatUser.getIdentifier());
            containerChat.setUserChat(containerChatUser);
            initializeContainerAll(containerChat);
            _model.getOpenedContainers().push(containerChat);
            return true;
        } else if (container instanceof ContainerMessage) {
            ContainerMessage containerMessage = (ContainerMessage) container;
            if (handleMessageData(containerMessage.getMessage().getData(), false))
                return true;
            ContainerUser containerUser = new ContainerUser();
            containerUser.setUserId(containerMessage.getMessage().getUserId());
            initializeContainerAll(containerUser);
            _model.getOpenedContainers().push(containerUser);
            return true;
        }
        return false;
    }

    /**
     * Only identifiers with a row in Messages produce a container here; any other identifier
     * returns null.
     */
    @Override
    protected ContainerBase createContainerWithIdentifier(String identifier) {
        if (_database.rowCount("Messages", "identifier='" + escapeSql(identifier) + "'") == 0)
            return null;
        return loadMessageWithIdentifier(identifier);
    }

    /**
     * On resume a sync runs regardless of the interval, badges refresh, and the timer restarts
     * after pending callbacks are dropped so only one chain runs. A notification payload stored in
     * shared preferences is then acted on and removed, so it is handled once.
     */
    @Override
    public void applicationDidResume() {
        super.applicationDidResume();
        syncMessagesIgnoringTimeout(true);
        updateState();

        if (_syncTimer != null)
            _syncTimer.removeCallbacksAndMessages(null);
        startSyncTimer();

        SharedPreferences preferences = getContext().getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE);
        String data = preferences.getString(Globals.notificationDataKey(), null);
        if (data != null) {
            Gson gson = new Gson();
            HashMap<String, Object> dataHash = gson.fromJson(data, new TypeToken<HashMap<String, Object>>(){}.getType());
            handleMessageData(dataHash, false);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(Globals.notificationDataKey());
            // commit writes synchronously, so the key is gone before this method returns.
            editor.commit();
        }
    }

    /**
     * Schedules a sync check in 5 seconds. Each run tries a sync under the interval rule, clears
     * remaining callbacks and reschedules with a fresh Handler, giving a repeating check until
     * applicationDidPause clears the timer; the interval means an actual sync happens at most
     * every 15 or 30 seconds. The no-argument Handler binds to the calling thread's looper.
     */
    private void startSyncTimer() {
        _syncTimer = new Handler();
        final MessagesHandler thisHandler = this;
        _syncTimer.postDelayed(new Runnable() {
            public void run() {
                syncMessagesIgnoringTimeout(false);
                _syncTimer.removeCallbacksAndMessages(null);
                thisHandler.startSyncTimer();
            }
        }, 5000);
    }

    /**
     * Stops the repeating check until the next resume.
     */
    @Override
    public void applicationDidPause() {
        super.applicationDidPause();
        _syncTimer.removeCallbacksAndMessages(null);
        _syncTimer = null;
    }

    /**
     * Zeroing the local last-sync time makes the interval check pass, so the push triggers a sync
     * now unless one is already running.
     */
    @Override
    public void didReceiveRemoteNotification(HashMap<String, Object> data) {
        super.didReceiveRemoteNotification(data);
        _syncLastSyncTimestamp = 0;
        syncMessagesIgnoringTimeout(false);
    }

    /**
     * The shared commands created in loadContainer are matched first by identity, then
     * type-specific ones; where no branch returns, the base class result stands.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object value) {
        boolean result = super.relayCommandCanExecute(command, value);
        ContainerBase container = (ContainerBase) command.getObject();

        // Comments are allowed only on timeline messages.
        if (command == container.getCommandComment()) {
            if (container instanceof ContainerMessage) {
                ContainerMessage containerMessage = (ContainerMessage) container;
                if (containerMessage.getMessage() != null && containerMessage.getMessage().getReceiverRoleId() == Users.RoleTimeline)
                    return true;
            }
            return false;

        } else if (command == container.getCommandPost()) {
            // Posting needs membership in the "allowedtopost" group and is refused while a message
            // list without target, the screen this command opens for a timeline post, is on top.
            if (!Users.isUserInGroup(_model.getUser(), "allowedtopost"))
                return false;
            return !(_model.getOpenedContainers().peek() instanceof ContainerMessages) || ((ContainerMessages) _model.getOpenedContainers().peek()).getTargetIdentifier() != null;

        } else if (command == container.getCommandStartChat()) {
            // Starting a chat needs messages enabled for the current user and is refused while a
            // users list opened over the inbox, the screen this command opens, is on top.
            if (!"1".equals(_model.getUser().getValueForMetadata(Users.MetadataIsMessagesEnabled)))
                return false;
            return !(_model.getOpenedContainers().size() > 1 && _model.getOpenedContainers().peek() instanceof ContainerUsers && _model.getOpenedContainers().get(_model.getOpenedContainers().size() - 2) instanceof ContainerInbox);

        } else if (command == container.getCommandInbox()) {
            // The inbox command is disabled while the inbox is already on top.
            return !(_model.getOpenedContainers().peek() instanceof ContainerInbox);

        } else if (command == container.getCommandNotifications()) {
            // Notifications require this container on the opened stack and a ContainerContent on
            // top.
            if (!_model.getOpenedContainers().contains(container))
                return false;
            ContainerContent topContainer = _model.getOpenedContainers().peek() instanceof ContainerContent ? (ContainerContent) _model.getOpenedContainers().peek() : null;
            if (topContainer == null)
                return false;

            return true;

        } else if (container instanceof ContainerMessages) {
            ContainerMessages containerMessages = (ContainerMessages) container;
            // Submitting needs an image or non-empty text; propertyChange re-evaluates this when
            // either changes.
            if (command == containerMessages.getCommandSubmit())
                return containerMessages.getImage() != null || (containerMessages.getText() != null && containerMessages.getText().length() > 0);

        } else if (container instanceof ContainerUser) {
            ContainerUser containerUser = (ContainerUser) container;
            // Chatting needs a confirmed user and messages enabled in both that user's and the
            // current user's metadata.
            if (command == containerUser.getCommandChat()) {
                if (!containerUser.getIsConfirmed())
                    return false;
                if (!"1".equals(containerUser.getValueForMetadata(Users.MetadataIsMessagesEnabled)))
                    return false;
                if (!"1".equals(_model.getUser().getValueForMetadata(Users.MetadataIsMessagesEnabled)))
                    return false;
                return true;
            }

        } else if (command.getObject() instanceof ContainerMessageEdit) {
            // This branch comes before the plain ContainerMessage branch so save and delete are
            // found; an editor's inherited edit and reply commands match neither and get the base
            // result.
            ContainerMessageEdit containerMessageEdit = (ContainerMessageEdit) command.getObject();
            // Saving needs a photo or non-empty text; deleting is always allowed.
            if (command == containerMessageEdit.getCommandSave()) {
                if (containerMessageEdit.getPhotoImage() != null)
                    return true;
                return containerMessageEdit.getMessage().getText() != null && !containerMessageEdit.getMessage().getText().isEmpty();

            } else if (command == containerMessageEdit.getCommandDelete())
                return true;

        } else if (container instanceof ContainerMessage) {
            ContainerMessage containerMessage = (ContainerMessage) container;
            // Editing is limited to the author of a timeline message; replying is always disabled
            // here.
            if (command == containerMessage.getCommandEdit()) {
                if (containerMessage.getMessage() == null)
                    return false;
                if (containerMessage.getMessage().getReceiverRoleId() != Users.RoleTimeline)
                    return false;
                return containerMessage.getMessage().getUserId() == _model.getUser().getUserId();

            } else if (command == containerMessage.getCommandReply())
                return false;
        }

        return result;
    }

    /**
     * Each branch creates or shows a container and pushes it on the opened stack, or queues a
     * request whose completion observableCollectionDidAddObject handles.
     */
    @Override
    public void relayCommandExecute(RelayCommand command, Object value) {
        super.relayCommandExecute(command, value);
        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandComment()) {
            ContainerComments containerComments = new ContainerComments();
            containerComments.setTargetIdentifier(container.getIdentifier());
            initializeContainerAll(containerComments);
            _model.getOpenedContainers().push(containerComments);

        } else if (command == container.getCommandPost()) {
            // The value chooses what to post: a String sets the target identifier, a File attaches
            // an image; any other value leaves the target null, which makes the submitted message
            // a timeline message.
            ContainerMessages containerMessages = (ContainerMessages) showContainerWithClass(ContainerMessages.class);
            if (value instanceof String)
                containerMessages.setTargetIdentifier((String) value);
            else if (value instanceof File)
                containerMessages.setImage((File) value);

        } else if (command == container.getCommandStartChat()) {
            // The inbox is shown first so the new-chat users list sits above it, which
            // relayCommandCanExecute detects to disable this command.
            showContainerWithClass(ContainerInbox.class);
            ContainerUsers containerUsers = new ContainerUsers();
            containerUsers.setForNewChat(true);
            _model.getOpenedContainers().push(initializeContainerAll(containerUsers));

        } else if (command == container.getCommandInbox()) {
            if (container.getCommandHome() != null)
                container.getCommandHome().execute(null);
            showContainerWithClass(ContainerInbox.class);
        } else if (command == container.getCommandNotifications()) {
            if (container.getCommandHome() != null)
                container.getCommandHome().execute(null);
            showContainerWithClass(ContainerNotifications.class);
        } else if (container instanceof ContainerMessages) {
            ContainerMessages containerMessages = (ContainerMessages) container;
            if (command == containerMessages.getCommandSubmit()) {
                // Builds the outgoing message locally with a new GUID, created and visible now,
                // sender and receiver role user, or receiver role timeline when the list has no
                // target.
                RequestMessage.ResponseMessage message = new RequestMessage().new ResponseMessage();
                message.setIdentifier(createGUID());
                message.setCreatedOn((int) (new Date().getTime() / 1000));
                message.setVisibleFrom(message.getCreatedOn());
                message.setTargetIdentifier(containerMessages.getTargetIdentifier());
                message.setUserId(_model.getUser().getUserId());
                message.setText(containerMessages.getText());
                message.setSenderRoleId(Users.RoleUser);
                message.setReceiverRoleId(Users.RoleUser);
                if (message.getTargetIdentifier() == null)
                    message.setReceiverRoleId(Users.RoleTimeline);

                // With an image, the local file path is kept as the hash and the file is uploaded
                // first; the message itself is sent when the upload completes. Without one, the
                // message is sent at once.
                if (containerMessages.getImage() != null) {
                    FTResponseResource resource = new FTResponseResource();
                    resource.setHash(containerMessages.getImage().getAbsolutePath());
                    message.setResource(resource);
                }

                if (message.getResource() != null) {
                    RequestResourceUpload request = new RequestResourceUpload();
                    request.setUploadPath(new File(message.getResource().getHash()));
                    request.setContext(message);
                    request.addPropertyChangeListener(this);
                    _model.getRequests().add(request);
                } else {
                    RequestMessage request = new RequestMessage();
                    request.setMessage(message);
                    _model.getRequests().add(request);
                }

                // Marks a send as running so the list shows loading; the RequestMessage completion
                // or a failed upload clears it.
                _syncRunning = true;
                updateTimelineAndMessages();
            }
        } else if (container instanceof ContainerUser) {
            ContainerUser containerUser = (ContainerUser) container;
            if (command == containerUser.getCommandChat()) {
                ContainerChat containerChat = new ContainerChat();
                containerChat.setTargetIdentifier(containerUser.getIdentifier());
                containerChat.setUserChat(containerUser);
                initializeContainerAll(containerChat);
                _model.getOpenedContainers().push(containerChat);
            }

        } else if (command.getObject() instanceof ContainerMessageEdit) {
            ContainerMessageEdit containerMessageEdit = (ContainerMessageEdit) command.getObject();
            if (command == containerMessageEdit.getCommandSave()) {
                // Edits are sent as clones so the request does not hold the editor's message
                // object; with a photo, the upload completion attaches the resource and then
                // sends.
                _syncRunning = true;
                updateTimelineAndMessages();

                if (containerMessageEdit.getPhotoImage() != null) {
                    File upload = containerMessageEdit.getPhotoImage() != null ? containerMessageEdit.getPhotoImage() : null;
                    RequestResourceUpload request = new RequestResourceUpload();
                    request.setUploadPath(upload);
                    request.setContext(cloneMessage(containerMessageEdit.getMessage()));
                    request.addPropertyChangeListener(this);
                    _model.getRequests().add(request);
                } else {
                    RequestMessage request = new RequestMessage();
                    request.setMessage(cloneMessage(containerMessageEdit.getMessage()));
                    _model.getRequests().add(request);
                }

            } else if (command == containerMessageEdit.getCommandDelete()) {
                // The deleted flag is set on the editor's own message before cloning so the
                // request carries it; the editor is passed as context.
                containerMessageEdit.getMessage().setDeleted(true);

                RequestMessage request = new RequestMessage();
                request.setMessage(cloneMessage(containerMessageEdit.getMessage()));
                request.setContext(containerMessageEdit);
                _model.getRequests().add(request);
            }
        } else if (container instanceof ContainerMessage) {
            ContainerMessage containerMessage = (ContainerMessage) container;
            if (command == containerMessage.getCommandEdit()) {
                // Opens an editor for the same identifier, which its loadContainer fills from the
                // database.
                ContainerMessageEdit containerMessageEdit = new ContainerMessageEdit();
                containerMessageEdit.setIdentifier(containerMessage.getIdentifier());
                initializeContainerAll(containerMessageEdit);
                _model.getOpenedContainers().push(containerMessageEdit);

            } else if (command == containerMessage.getCommandReply()) {
                // The author is loaded by user id to obtain the identifier the chat needs as
                // target.
                ContainerUser containerUser = new ContainerUser();
                containerUser.setUserId(containerMessage.getMessage().getUserId());
                userBaseHandlerLoadUser(containerUser);

                ContainerChat containerChat = new ContainerChat();
                containerChat.setTargetIdentifier(containerUser.getIdentifier());
                containerChat.setUserChat(containerUser);
                initializeContainerAll(containerChat);
                _model.getOpenedContainers().push(containerChat);
            }
        }
    }

    /**
     * Consumes finished requests of four kinds from the completed-requests collection.
     * RequestMessage and RequestMessages are taken without checking the listener, resource
     * requests only when this handler registered on them, so other handlers' resource requests
     * stay in the collection.
     */
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object item) {
        super.observableCollectionDidAddObject(collection, item);
        if (collection == _model.getCompletedRequests()) {
            // A sent, edited or deleted message: the stored row is removed or upserted from the
            // server response.
            if (item instanceof RequestMessage) {
                collection.remove(item);
                RequestMessage request = (RequestMessage) item;

                ArrayList<ContainerMessages> visibleContainers = getVisibleContainersOfClass(ContainerMessages.class);
                if (request.getResponse() instanceof RequestMessage.ResponseMessage) {
                    RequestMessage.ResponseMessage message = (RequestMessage.ResponseMessage) request.getResponse();
                    if (message.getIsDeleted()) {
                        _database.remove("Messages", "identifier='" + escapeSql(message.getIdentifier()) + "'");
                        _database.remove("Timeline", "identifier='" + escapeSql(message.getIdentifier()) + "'");
                    }
                    else
                        saveMessage(message);

                    boolean isTimeline = (message.getReceiverRoleId() == Users.RoleTimeline);
                    // After a timeline post, the list without target on top is popped and the
                    // timeline shown unless it is already on top.
                    if (isTimeline) {
                        ContainerBase topContainer = _model.getOpenedContainers().peek();
                        if (topContainer instanceof ContainerMessages && ((ContainerMessages) topContainer).getTargetIdentifier() == null)
                            _model.getOpenedContainers().pop();
                        if (!(_model.getOpenedContainers().peek() instanceof ContainerTimeline))
                            showContainerWithClass(ContainerTimeline.class);

                    } else {
                        // For a chat send, each visible list with the same target gets the message
                        // appended and its text and image cleared; lists are cleared even when the
                        // message was a deletion.
                        for (ContainerMessages container : visibleContainers) {
                            if (container.getTargetIdentifier() != null && container.getTargetIdentifier().equals(message.getTargetIdentifier())) {
                                if (!message.getIsDeleted()) {
                                    container.getChildren().add(loadMessageWithIdentifier(message.getIdentifier()));
                                    container.notify("children");
                                }
                                container.setText(null);
                                container.setImage(null);
                            }
                        }
                    }
                }

                // Clears the running flag set when the request was queued, whether or not the
                // response was a message.
                _syncRunning = false;
                updateTimelineAndMessages();
            }
            else if (item instanceof RequestMessages) {
                collection.remove(item);
                ArrayList<ContainerBase> visibleContainers = getVisibleContainersOfClass(ContainerBase.class);
                RequestMessages request = (RequestMessages) item;
                if (request.getResponse() instanceof RequestMessages.ResponseMessages) {
                    RequestMessages.ResponseMessages response = (RequestMessages.ResponseMessages) request.getResponse();

                    // Users from the response are stored in one transaction; the current user is
                    // skipped.
                    if (response.getUsers() != null && response.getUsers().size() > 0) {
                        _database.beginTransaction();
                        for (RequestUser.ResponseUser responseUser : response.getUsers()) {
                            if (responseUser.getUserId() == _model.getUser().getUserId())
                                continue;
                            ContainerUser user = new ContainerUser();
                            userBaseHandlerCopyUser(responseUser, user);
                            userBaseHandlerSaveUser(user);
                        }
                        _database.endTransaction();
                    }

                    // Messages are applied in one transaction: deletions remove the Messages and
                    // Timeline rows, the rest go through saveMessage, which also sets isRead on
                    // each message.
                    if (response.getMessages() != null && response.getMessages().size() > 0) {
                        _database.beginTransaction();
                        for (RequestMessage.ResponseMessage message : response.getMessages()) {
                            if (message.getIsDeleted()) {
                                _database.remove("Messages", "identifier='" + escapeSql(message.getIdentifier()) + "'");
                                _database.remove("Timeline", "identifier='" + escapeSql(message.getIdentifier()) + "'");
                            }
                            else
                                saveMessage(message);
                        }
                        _database.endTransaction();

                        // Refresh affected containers and message lists
                        ArrayList<String> refreshedIdentifiers = new ArrayList<String>();
                        // These lists hold identifiers and targets already refreshed, so each
                        // visible container is updated at most once per response even when many
                        // messages concern it.
                        ArrayList<String> refreshedTargets = new ArrayList<String>();
                        for (RequestMessage.ResponseMessage message : response.getMessages()) {
                            if (message.getIsDeleted())
                                continue;
                            boolean isTimeline = (!message.getIsRead() && message.getTargetIdentifier() == null);
                            if (!isTimeline && message.getTargetIdentifier() != null) {
                                for (ContainerBase container : visibleContainers) {
                                    // Containers whose identifier is the message target get their
                                    // comments count refreshed.
                                    if (container.getIdentifier() != null && message.getTargetIdentifier().equals(container.getIdentifier()) && !refreshedIdentifiers.contains(container.getIdentifier())) {
                                        updateContainer(container);
                                        refreshedIdentifiers.add(container.getIdentifier());
                                    }

                                    if (container instanceof ContainerMessages) {
                                        ContainerMessages containerMessages = (ContainerMessages) container;
                                        // A visible chat list is reloaded when the message is not
                                        // among its children and belongs to its conversation:
                                        // either the message targets the current user and its
                                        // sender's identifier equals the list target, or the
                                        // message targets the list's target directly.
                                        if (containerMessages.getTargetIdentifier() != null && !refreshedTargets.contains(containerMessages.getTargetIdentifier())) {
                                            boolean found = false;
                                            for (ContentContainer _container : containerMessages.getChildren()) {
                                                if (_container.getIdentifier().equals(message.getIdentifier())) {
                                                    found = true;
                                                    break;
                                                }
                                            }

                                            if (!found) {
                                                if (message.getTargetIdentifier().equals(_model.getUser().getIdentifier())) {
                                                    ArrayList<ContentValues> values = _database.select("Users", "id=" + message.getUserId(), "identifier");
                                                    if (values.size() > 0 && containerMessages.getTargetIdentifier().equals(values.get(0).getAsString("identifier"))) {
                                                        updateMessages(containerMessages);
                                                        refreshedTargets.add(containerMessages.getTargetIdentifier());
                                                    }
                                                } else if (message.getTargetIdentifier().equals(containerMessages.getTargetIdentifier())) {
                                                    updateMessages(containerMessages);
                                                    refreshedTargets.add(containerMessages.getTargetIdentifier());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Badges and inboxes are recomputed once after all messages are applied.
                        updateState();
                    }

                    // Only a response of the expected type advances the stored server timestamp
                    // and the local sync time, so a failed sync is retried from the same point.
                    baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf(response.getTimestamp()));
                    _syncLastSyncTimestamp = (int) (new Date().getTime() / 1000);
                }

                _syncRunning = false;
                updateTimelineAndMessages();
            }
            else if (item instanceof RequestResource) {
                RequestResource request = (RequestResource) item;
                if (!request.isListener(this))
                    return;
                collection.remove(item);
                // The file name is released whatever the outcome, so a failed download can be
                // requested again.
                _resourcesDownloading.remove(request.getDownloadPath().getName());

                // Status 0 counts as success. Matching is by file name at the end of the message's
                // local resource path, e.g. path "/files/abc" and download file "abc".
                if (request.getResponse() != null && request.getResponse().getStatusCode().intValue() == 0) {
                    for (ContainerMessage container : getVisibleContainersOfClass(ContainerMessage.class)) {
                        if (container.getMessage() != null && container.getMessage().getResource() != null && container.getMessage().getResource().getHash().endsWith(request.getDownloadPath().getName()))
                            container.setIsLoading(false);
                    }
                }
            }
            else if (item instanceof RequestResourceUpload) {
                RequestResourceUpload request = (RequestResourceUpload) item;
                if (!request.isListener(this))
                    return;
                collection.remove(item);
                // A successful upload returns the server's resource, which replaces the resource
                // that held the local path; the uploaded file is moved into the files directory as
                // hash.ext, or deleted if that file already exists.
                if (request.getResponse() instanceof FTResponseResource) {
                    if (request.getContext() instanceof RequestMessage.ResponseMessage) {
                        RequestMessage.ResponseMessage message = (RequestMessage.ResponseMessage) request.getContext();
                        message.setResource((FTResponseResource) request.getResponse());
                        File to = new File(Globals.directoryFiles(), message.getResource().getHash() + "." + message.getResource().getExtension());
                        if (to.exists())
                            request.getUploadPath().delete();
                        else
                            request.getUploadPath().renameTo(to);

                        // Share screens still pointing at the uploaded path are switched to the
                        // moved file.
                        for (ContainerBase container : _model.getOpenedContainers()) {
                            if (container instanceof ContainerMomentsShare) {
                                ContainerMomentsShare containerShare = (ContainerMomentsShare) container;
                                if (containerShare.getImage() != null && containerShare.getImage().getPath().equals(request.getUploadPath().getPath()))
                                    containerShare.setImage(to);
                            }
                        }

                        // Only now is the message itself sent; its completion clears the running
                        // flag.
                        RequestMessage requestMessage = new RequestMessage();
                        requestMessage.setMessage(message);
                        _model.getRequests().add(requestMessage);
                    }
                } else {
                    // Any other response counts as a failed upload: a toast is shown, the running
                    // flag cleared, and no message is sent.
                    Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG).show();
                    _syncRunning = false;
                    updateTimelineAndMessages();
                }
            }
        }
    }

    /**
     * A login change resets the stored server timestamp to 0, forces a full sync and refreshes
     * badges; text or image changes in a chat list re-evaluate its submit command.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        if (_model == null)
            return;
        if (event.getSource() == _model.getUser()) {
            if (event.getPropertyName().equals("isAuthenticated")) {
                baseHandlerSettingsSave(SettingsKeyLastTimestamp, "0");
                syncMessagesIgnoringTimeout(true);
                updateState();
            }
        }
        else if (event.getSource() instanceof ContainerMessages) {
            ContainerMessages container = (ContainerMessages) event.getSource();
            if (event.getPropertyName().equals("text"))
                ((RelayCommand) container.getCommandSubmit()).trigerCanExecuteChanged();
            else if (event.getPropertyName().equals("image"))
                ((RelayCommand) container.getCommandSubmit()).trigerCanExecuteChanged();
        }
    }
}
