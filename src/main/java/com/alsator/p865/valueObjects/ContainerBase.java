/*
 * Holds the shared state of a content item on top of ContentContainer: engagement counts and flags
 * kept in fields, text values read from and written to the container's string properties by key, a
 * set of command slots, linked navigation and user containers, and a lazily created permission
 * map. Field-backed setters for counts, flags, navigation and permissions call notify with a
 * property-name constant, and most of them return early when the value is unchanged. String
 * properties go through readProperty and setProperty and raise no notification here, and command
 * and user slots are plain references.
 */
package com.alsator.p865.valueObjects;

import com.content.ContentContainer;
import com.alsator.p865.commands.ICommand;

import java.util.HashMap;

public class ContainerBase extends ContentContainer {
    
    // Constructor
    public ContainerBase() {
        super();
    }
    
    // Properties
    public static final String PropertyCommentsCount = "commentsCount";
    private int _commentsCount;
    public int getCommentsCount() {
        return _commentsCount;
    }
    /**
     * Stores and notifies only when the new count differs. With the count at 3,
     * setCommentsCount(3) does nothing, while setCommentsCount(4) stores 4 and calls notify with
     * the key and the old and new values 3 and 4. The shares, likes, liked-flag, loading and badge
     * setters follow the same pattern.
     */
    public void setCommentsCount(int value) {
        int oldValue = _commentsCount;
        if (value != oldValue) {
            _commentsCount = value;
            notify(PropertyCommentsCount, oldValue, value);
        }
    }
    public static final String PropertySharesCount = "sharesCount";
    private int _sharesCount;
    public int getSharesCount() {
        return _sharesCount;
    }
    public void setSharesCount(int value) {
        int oldValue = _sharesCount;
        if (value != oldValue) {
            _sharesCount = value;
            notify(PropertySharesCount, oldValue, value);
        }
    }
    public static final String PropertyLikesCount = "likesCount";
    private int _likesCount;
    public int getLikesCount() {
        return _likesCount;
    }
    public void setLikesCount(int value) {
        int oldValue = _likesCount;
        if (value != oldValue) {
            _likesCount = value;
            notify(PropertyLikesCount, oldValue, value);
        }
    }
    public static final String PropertyLikesIsLiked = "likesIsLiked";
    private boolean _likesIsLiked;
    public boolean getLikesIsLiked() {
        return _likesIsLiked;
    }
    /**
     * Booleans compare by value, so passing the current flag is a no-op and only a real flip
     * reaches notify.
     */
    public void setLikesIsLiked(boolean value) {
        boolean oldValue = _likesIsLiked;
        if (value != oldValue) {
            _likesIsLiked = value;
            notify(PropertyLikesIsLiked, oldValue, value);
        }
    }
    public static final String PropertyIsLoading = "isLoading";
    private boolean _isLoading;
    public boolean getIsLoading() {
        return _isLoading;
    }
    public void setIsLoading(boolean value) {
        boolean oldValue = _isLoading;
        if (value != oldValue) {
            _isLoading = value;
            notify(PropertyIsLoading, oldValue, value);
        }
    }
    public static final String PropertyBadgeCount = "badgeCount";
    private int _badgeCount;
    public int getBadgeCount() {
        return _badgeCount;
    }
    public void setBadgeCount(int value) {
        int oldValue = _badgeCount;
        if (value != oldValue) {
            _badgeCount = value;
            notify(PropertyBadgeCount, oldValue, value);
        }
    }
    /**
     * Backed by the container's string property under the key SharingTextTwitter rather than a
     * field, so no notification is raised here.
     */
    public String getSharingTextTwitter() {
        return readProperty("SharingTextTwitter");
    }
    public void setSharingTextTwitter(String value) {
        setProperty("SharingTextTwitter", value);
    }
    /**
     * Read-only view of the Categories property as raw text; this class has no setter for it.
     */
    public String getCategoriesString() {
        return readProperty("Categories");
    }
    public static final String PropertyNotificationsUnread = "notificationsUnread";
    private int _notificationsUnread;
    public int getNotificationsUnread() {
        return _notificationsUnread;
    }
    /**
     * Unlike the counters above, notify gets only the property name, not the old and new values.
     * The early return still skips an unchanged count, and the messages setter below does the
     * same.
     */
    public void setNotificationsUnread(int value) {
        if (value != _notificationsUnread) {
            _notificationsUnread = value;
            notify(PropertyNotificationsUnread);
        }
    }
    public static final String PropertyMessagesUnread = "messagesUnread";
    private int _messagesUnread;
    public int getMessagesUnread() {
        return _messagesUnread;
    }
    public void setMessagesUnread(int value) {
        if (value != _messagesUnread) {
            _messagesUnread = value;
            notify(PropertyMessagesUnread);
        }
    }
    
    // Preview
    public static final String PropertyPreviewColor = "PreviewColor";
    /**
     * The preview getters below pass these constants to readProperty as keys. For the file-path
     * constants the key text differs from the constant's name, so look values up by the constant.
     */
    public static final String PropertyFilePathIcon = "IconFileHash";
    public static final String PropertyFilePathIconActive = "IconActiveFileHash";
    public static final String PropertyFilePathPreviewImage = "PreviewFileHash";
    public static final String PropertyPreviewSubtitle = "PreviewSubtitle";
    /**
     * Integer preview colour kept in its own field; nothing in this class links it to the
     * PreviewColor string property.
     */
    private int _colorPreview;
    public int getColorPreview() {
        return _colorPreview;
    }
    /**
     * Assigns with no change check and no notify.
     */
    public void setColorPreview(int value) {
        _colorPreview = value;
    }
    public String getPreviewSubtitle() {
        // Find property
        return readProperty(PropertyPreviewSubtitle);
    }
    public void setPreviewSubtitle(String value) {
        setProperty(PropertyPreviewSubtitle, value);
    }
    public String getPreviewNotes() {

        return readProperty("PreviewNotes");
    }
    public void setPreviewNotes(String value) {
        setProperty("PreviewNotes", value);
    }
    /**
     * Returns the PreviewColor property as stored text, not the int from getColorPreview; this
     * class does not convert between the two.
     */
    public String getColorPreviewString() {
        return readProperty(PropertyPreviewColor);
    }
    public String getFilePathIcon() {
        return readProperty(PropertyFilePathIcon);
    }
    public String getFilePathActiveIcon() {
        return readProperty(PropertyFilePathIconActive);
    }
    public String getFilePathPreviewImage() {
        return readProperty(PropertyFilePathPreviewImage);
    }
    public String getLinkName() {
        return readProperty("LinkName");
    }
    
    // Commands
    private ICommand _commandBack;
    /**
     * Each command slot from here down starts as null. Its setter only stores the reference, with
     * no change check or notification, so callers need a null check before using one.
     */
    public ICommand getCommandBack() {
        return _commandBack;
    }
    public void setCommandBack(ICommand value) {
        _commandBack = value;
    }
    private ICommand _commandHome;
    public ICommand getCommandHome() {
        return _commandHome;
    }
    public void setCommandHome(ICommand value) {
        _commandHome = value;
    }
    private ICommand _commandSelect;
    public ICommand getCommandSelect() {
        return _commandSelect;
    }
    public void setCommandSelect(ICommand value) {
        _commandSelect = value;
    }
    private ICommand _commandLoad;
    public ICommand getCommandLoad() {
        return _commandLoad;
    }
    public void setCommandLoad(ICommand value) {
        _commandLoad = value;
    }
    private ICommand _commandUnload;
    public ICommand getCommandUnload() {
        return _commandUnload;
    }
    public void setCommandUnload(ICommand value) {
        _commandUnload = value;
    }
    private ICommand _commandDialog;
    public ICommand getCommandDialog() {
        return _commandDialog;
    }
    public void setCommandDialog(ICommand value) {
        _commandDialog = value;
    }
    private ICommand _commandLike;
    public ICommand getCommandLike() {
        return _commandLike;
    }
    public void setCommandLike(ICommand value) {
        _commandLike = value;
    }
    private ICommand _commandComment;
    public ICommand getCommandComment() {
        return _commandComment;
    }
    public void setCommandComment(ICommand value) {
        _commandComment = value;
    }
    private ICommand _commandReply;
    public ICommand getCommandReply() {
        return _commandReply;
    }
    public void setCommandReply(ICommand value) {
        _commandReply = value;
    }
    private ICommand _commandAction;
    public ICommand getCommandAction() {
        return _commandAction;
    }
    public void setCommandAction(ICommand value) {
        _commandAction = value;
    }
    private ICommand _commandShare;
    public ICommand getCommandShare() {
        return _commandShare;
    }
    public void setCommandShare(ICommand value) {
        _commandShare = value;
    }
    private ICommand _commandFeed;
    public ICommand getCommandFeed() {
        return _commandFeed;
    }
    public void setCommandFeed(ICommand value) {
        _commandFeed = value;
    }
    private ICommand _commandInbox;
    public ICommand getCommandInbox() {
        return _commandInbox;
    }
    public void setCommandInbox(ICommand value) {
        _commandInbox = value;
    }
    private ICommand _commandPost;
    public ICommand getCommandPost() {
        return _commandPost;
    }
    public void setCommandPost(ICommand value) {
        _commandPost = value;
    }
    private ICommand _commandStartChat;
    public ICommand getCommandStartChat() {
        return _commandStartChat;
    }
    public void setCommandStartChat(ICommand value) {
        _commandStartChat = value;
    }
    private ICommand _commandMoments;
    public ICommand getCommandMoments() {
        return _commandMoments;
    }
    public void setCommandMoments(ICommand value) {
        _commandMoments = value;
    }
    private ICommand _commandScan;
    public ICommand getCommandScan() {
        return _commandScan;
    }
    public void setCommandScan(ICommand value) {
        _commandScan = value;
    }
    private ICommand _commandPictures;
    public ICommand getCommandPictures() {
        return _commandPictures;
    }
    public void setCommandPictures(ICommand value) {
        _commandPictures = value;
    }
    private ICommand _commandNotifications;
    public ICommand getCommandNotifications() {
        return _commandNotifications;
    }
    public void setCommandNotifications(ICommand value) {
        _commandNotifications = value;
    }
    private ICommand _commandPermission;
    public ICommand getCommandPermission() {
        return _commandPermission;
    }
    public void setCommandPermission(ICommand value) {
        _commandPermission = value;
    }
    
    // Containers
    public static final String PropertyNavigation = "navigation";
    private ContainerNavigation _navigation;
    public ContainerNavigation getNavigation() {
        return _navigation;
    }
    /**
     * Notifies on every call, even when the same container or null is passed again, unlike the
     * change-checked counters above.
     */
    public void setNavigation(ContainerNavigation value) {
        _navigation = value;
        notify(PropertyNavigation);
    }
    private ContainerLogin _user;
    public ContainerLogin getUser() {
        return _user;
    }
    /**
     * Stores the user container with no change check and no notification.
     */
    public void setUser(ContainerLogin value) {
        _user = value;
    }
    /**
     * True only when the IsSendButtonVisible property is exactly the text 1. Calling equals on the
     * literal makes a null property yield false instead of throwing, and values such as true or 0
     * also yield false.
     */
    public boolean isSendButtonVisible() {
        return "1".equals(readProperty("IsSendButtonVisible"));
    }

    // Permissions
    public static final String PropertyPermissions = "permissions";
    /**
     * Null until the first permissionSet call; permissionGet treats a null map the same as a
     * missing key.
     */
    private HashMap<String, Boolean> _permissions;

    /**
     * Returns false when the map was never created, the key is absent or its stored Boolean is
     * null. The null check guards the unboxing of the final get, which would otherwise throw. Only
     * a stored true returns true, for example after permissionSet(key, true).
     */
    public boolean permissionGet(String key) {
        return _permissions != null && _permissions.containsKey(key) &&
            _permissions.get(key) != null && _permissions.get(key);
    }
    /**
     * Creates the map on first use and replaces any existing entry for the key. It notifies under
     * the permissions key on every call, even when the stored value is already the same.
     */
    public void permissionSet(String key, boolean value) {

        // Create permissions
        if (_permissions == null)
            _permissions = new HashMap<>();

        // Build
        if (_permissions.containsKey(key))
            _permissions.remove(key);
        // The primitive is autoboxed, so values stored here are never null. HashMap also accepts a
        // null key, which permissionGet(null) can read back.
        _permissions.put(key, value);

        // Notify
        notify(PropertyPermissions);
    }
}
