/*
 * Base for the controller handlers. Dispatch loops walk a copy of the live list, so handlers
 * created or disposed during a loop do not disturb it. The generic commands are owned by a private
 * BaseHandler that is not live. They route through relayCommandCanExecute and relayCommandExecute:
 * Load and Unload keep a weakly keyed load count that subclasses query by class or identifier, and
 * Permission parks containers in a static map until permissionResultAll delivers the answer.
 * Helpers read and write settings rows, request permissions, unpack zips, convert resources and
 * fill in name placeholders.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.content.ContentProperty;
import com.content.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Users;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base of all handlers. Every live handler is kept in a static list in construction order, and
 * the static "All" methods hand a container to each of them in that order. Containers get the
 * generic commands (Load, Unload, Select, Back, Home, Dialog, Permission, Action) from
 * initializeContainerAll; they are recognised by identity, so a handler that replaces one with its
 * own RelayCommand still reaches the generic behaviour through super.
 */
public class BaseHandler implements PropertyChangeListener, ObservableCollection.IObservableCollectionListener<Object>, ObservableStack.IObservableStackListener<ContainerBase>, RelayCommand.IRelayCommandListener, DialogInterface.OnClickListener {

    /* Live handlers in construction order */
    private static ArrayList<BaseHandler> _handlers = new ArrayList<BaseHandler>();
    /* Loaded and not yet unloaded containers with their load count; off-screen temporaries that are never unloaded are dropped once unreferenced */
    private static WeakHashMap<ContainerBase, Integer> _visibleContainers = new WeakHashMap<ContainerBase, Integer>();
    /* Containers whose Permission command waits for the result of a permission request */
    private static HashMap<String, ArrayList<ContainerBase>> _permissionContainers = new HashMap<String, ArrayList<ContainerBase>>();

    /**
     * Both references are cleared by dispose, which first takes the handler out of the dispatch
     * list.
     */
    protected Model _model;
    protected Database _database;

    /**
     * Every handler built through this public constructor registers itself as live.
     */
    public BaseHandler() {
        this(true);
    }

    /**
     * The owner of the generic commands is not a live handler, so it takes part in no dispatch.
     */
    private BaseHandler(boolean isLive) {
        super();
        _model = Model.getInstance();
        _database = Database.getInstance();
        // A non-live instance still gets the model and the database, which the generic commands
        // need.
        if (isLive) {
            _handlers.add(this);
        }
    }

    public void dispose() {
        _handlers.remove(this);
        _model = null;
        _database = null;
    }

    protected Context getContext() {
        return MainActivity.getSharedActivity();
    }

//------------------------------------------------------------------------------
//
//  Dispatch over all live handlers
//
//------------------------------------------------------------------------------

    private static ArrayList<BaseHandler> handlers() {
        // A copy, so a handler added or removed while a loop runs leaves the loop in progress
        // unchanged.
        return new ArrayList<BaseHandler>(_handlers);
    }

    public static <T extends ContainerBase> T initializeContainerAll(T container) {
        // A fresh owner on each call; because it is not in the live list, the commands it owns
        // reach only the generic behaviour in this class.
        BaseHandler owner = new BaseHandler(false);
        // Each command is set only when missing, so a second call keeps existing commands,
        // including ones a handler installed; the handlers' initializeContainer hooks still run
        // again.
        if (container.getCommandLoad() == null) container.setCommandLoad(new RelayCommand(container, owner));
        if (container.getCommandUnload() == null) container.setCommandUnload(new RelayCommand(container, owner));
        if (container.getCommandSelect() == null) container.setCommandSelect(new RelayCommand(container, owner));
        if (container.getCommandBack() == null) container.setCommandBack(new RelayCommand(container, owner));
        if (container.getCommandHome() == null) container.setCommandHome(new RelayCommand(container, owner));
        if (container.getCommandDialog() == null) container.setCommandDialog(new RelayCommand(container, owner));
        if (container.getCommandPermission() == null) container.setCommandPermission(new RelayCommand(container, owner));
        if (container.getCommandAction() == null) container.setCommandAction(new RelayCommand(container, owner));
        if (container instanceof DialogBase && ((DialogBase) container).getCommandClose() == null) {
            ((DialogBase) container).setCommandClose(new RelayCommand(container, owner));
        }
        // The container is tagged with the user current at initialization.
        container.setUser(owner._model.getUser());

        for (BaseHandler handler : handlers()) {
            handler.initializeContainer(container);
        }
        return container;
    }

    public static void loadContainerAll(ContainerBase container) {
        // Load count example: two Load executions store 2, one Unload leaves 1, and a second
        // Unload removes the entry.
        Integer count = _visibleContainers.get(container);
        _visibleContainers.put(container, count == null ? 1 : count + 1);

        for (BaseHandler handler : handlers()) {
            handler.loadContainer(container);
        }
    }

    public static void unloadContainerAll(ContainerBase container) {
        Integer count = _visibleContainers.get(container);
        // A missing count or a last count removes the entry, so an extra Unload never goes below
        // zero; the handlers are still told about it.
        if (count == null || count <= 1) {
            _visibleContainers.remove(container);
        } else {
            _visibleContainers.put(container, count - 1);
        }

        for (BaseHandler handler : handlers()) {
            handler.unloadContainer(container);
        }
    }

    /**
     * The first handler that knows the identifier wins. The container may be uninitialized.
     */
    public static ContainerBase createContainerWithIdentifierAll(String identifier) {
        // Handlers are asked in registration order; if every one returns null, the result is null.
        for (BaseHandler handler : handlers()) {
            ContainerBase container = handler.createContainerWithIdentifier(identifier);
            if (container != null) {
                return container;
            }
        }
        return null;
    }

    /**
     * A container can be selected only when every handler agrees.
     */
    public static boolean canSelectContainerAll(ContainerBase container) {
        // Stops at the first refusal, so handlers after it are not asked.
        for (BaseHandler handler : handlers()) {
            if (!handler.canSelectContainer(container)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first handler that handles the selection ends it; when none does, the container is opened.
     */
    protected static void selectContainerAll(ContainerBase container) {
        // A handler returning true has dealt with the container, and the default push below is
        // skipped.
        for (BaseHandler handler : handlers()) {
            if (handler.selectContainer(container)) {
                return;
            }
        }
        // Default when no handler claims it: the container is pushed onto the opened stack.
        Model.getInstance().getOpenedContainers().push(container);
    }

    public static void applicationDidResumeAll() {
        for (BaseHandler handler : handlers()) {
            handler.applicationDidResume();
        }
    }

    public static void applicationDidPauseAll() {
        for (BaseHandler handler : handlers()) {
            handler.applicationDidPause();
        }
    }

    public static void didReceiveRemoteNotificationAll(HashMap<String, Object> data) {
        for (BaseHandler handler : handlers()) {
            handler.didReceiveRemoteNotification(data);
        }
    }

    /**
     * Called by MainActivity with the result of a permission request.
     */
    public static void permissionResultAll(String[] permissions, int[] grantResults) {
        // For each permission, the waiting containers hear first and their entry is removed, so a
        // later request starts a new list; then every handler is told.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

            ArrayList<ContainerBase> containers = _permissionContainers.remove(permission);
            if (containers != null) {
                for (ContainerBase container : containers) {
                    container.permissionSet(permission, granted);
                }
            }
            for (BaseHandler handler : handlers()) {
                handler.baseHandlerPermissionResult(permission, granted);
            }
        }
    }

//------------------------------------------------------------------------------
//
//  Per-handler hooks
//
//------------------------------------------------------------------------------

    protected void initializeContainer(ContainerBase container) {
    }

    protected void loadContainer(ContainerBase container) {
    }

    protected void unloadContainer(ContainerBase container) {
    }

    protected ContainerBase createContainerWithIdentifier(String identifier) {
        return null;
    }

    public boolean canSelectContainer(ContainerBase container) {
        return true;
    }

    public boolean selectContainer(ContainerBase container) {
        return false;
    }

    public void applicationDidResume() {
    }

    public void applicationDidPause() {
    }

    public void didReceiveRemoteNotification(HashMap<String, Object> data) {
    }

    protected void baseHandlerPermissionResult(String permission, boolean granted) {
    }

//------------------------------------------------------------------------------
//
//  Generic commands
//
//------------------------------------------------------------------------------

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        // Every generic command is created with its container as its object, so this cast holds
        // for commands owned by this class.
        ContainerBase container = (ContainerBase) command.getObject();
        ObservableStack<ContainerBase> openedContainers = _model.getOpenedContainers();

        // Load and Unload can always run.
        if (command == container.getCommandLoad() || command == container.getCommandUnload()) {
            return true;
        }
        if (command == container.getCommandSelect()) {
            // A container can be selected only when every handler agrees; a Class or a URL is
            // always accepted, and any other parameter, including null, is refused.
            if (parameter instanceof ContainerBase) {
                return canSelectContainerAll((ContainerBase) parameter);
            }
            return parameter instanceof Class || parameter instanceof URL;
        }
        if (command == container.getCommandBack()) {
            // Example with stack [root, A]: A's Back can run, but root's cannot because root is
            // not on top, and it also could not run with root alone.
            return openedContainers.size() > 1 && openedContainers.peek() == container;
        }
        if (command == container.getCommandHome()) {
            // Home is available from any container once something sits above the root.
            return openedContainers.size() > 1;
        }
        if (command == container.getCommandDialog()) {
            return parameter instanceof DialogBase;
        }
        if (command == container.getCommandPermission()) {
            return parameter instanceof String;
        }
        if (command == container.getCommandAction()) {
            return parameter instanceof RequestAction;
        }
        // Close applies only to dialogs; a command that matches none of the getters, such as one
        // the container has since replaced, gives false.
        if (container instanceof DialogBase && command == ((DialogBase) container).getCommandClose()) {
            return true;
        }
        return false;
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        ContainerBase container = (ContainerBase) command.getObject();
        ObservableStack<ContainerBase> openedContainers = _model.getOpenedContainers();

        // Execution tells commands apart by the same identity checks as canExecute, in the same
        // order.
        if (command == container.getCommandLoad()) {
            loadContainerAll(container);
        } else if (command == container.getCommandUnload()) {
            unloadContainerAll(container);
        } else if (command == container.getCommandSelect()) {
            if (parameter instanceof ContainerBase) {
                ContainerBase selected = (ContainerBase) parameter;
                // A container made on the spot (such as a "View all" folder) gets its commands first.
                if (selected.getCommandLoad() == null) initializeContainerAll(selected);
                selectContainerAll(selected);
            } else if (parameter instanceof Class) {
                // A Class is instantiated and pushed directly, without asking the handlers'
                // selectContainer.
                showContainerWithClass((Class<?>) parameter);
            } else if (parameter instanceof URL) {
                // A URL is wrapped in a new website container, which then goes through the normal
                // initialization and selection path.
                ContainerWebsite website = new ContainerWebsite();
                website.setPath(parameter.toString());
                initializeContainerAll(website);
                selectContainerAll(website);
            }
        } else if (command == container.getCommandBack()) {
            // Only the container on top goes back, so a second Back for the same screen does nothing.
            if (openedContainers.size() > 1 && openedContainers.peek() == container) {
                openedContainers.pop();
            }
        } else if (command == container.getCommandHome()) {
            if (openedContainers.size() > 1) {
                // Popping to the bottom container removes everything above the root in one step.
                openedContainers.popTo(openedContainers.get(0));
            }
        } else if (command == container.getCommandDialog()) {
            DialogBase dialog = (DialogBase) parameter;
            // The dialog gets its commands before it becomes the model's dialog, so its Close
            // already works when it is shown.
            initializeContainerAll(dialog);
            _model.setDialog(dialog);
        } else if (command == container.getCommandPermission()) {
            String permission = (String) parameter;
            // When the permission is already granted, the container hears at once and no request
            // is made.
            if (baseHandlerPermissionIsGranted(permission)) {
                container.permissionSet(permission, true);
            } else {
                ArrayList<ContainerBase> containers = _permissionContainers.get(permission);
                if (containers == null) {
                    containers = new ArrayList<ContainerBase>();
                    _permissionContainers.put(permission, containers);
                }
                // A container waiting for the same permission is listed only once, though each
                // execution sends a new request.
                if (!containers.contains(container)) {
                    containers.add(container);
                }
                baseHandlerPermissionRequest(permission);
            }
        } else if (command == container.getCommandAction()) {
            // The action is recorded locally and queued for the backend.
            RequestAction action = (RequestAction) parameter;
            action.setIdentifier(createGUID());
            // Seconds since the epoch, truncated to int.
            action.setCreatedOn((int) (new Date().getTime() / 1000));

            ContentValues values = new ContentValues();
            values.put("identifier", action.getIdentifier());
            values.put("createdOn", action.getCreatedOn());
            values.put("action", action.getAction());
            values.put("userId", _model.getUser().getUserId());
            // Without a project id, 0 is stored.
            values.put("projectId", _model.getProject().getProjectId() != null ? _model.getProject().getProjectId() : 0);
            values.put("targetIdentifier", action.getTargetIdentifier());
            values.put("data", action.getData());
            // The row is saved to the actions table before the action joins the model's request
            // list.
            _database.save(Database.TableActions, values);

            _model.getRequests().add(action);
        } else if (container instanceof DialogBase && command == ((DialogBase) container).getCommandClose()) {
            // Only the current dialog is cleared, so closing an older dialog leaves a newer one
            // open.
            if (_model.getDialog() == container) {
                _model.setDialog(null);
            }
        }
    }

//------------------------------------------------------------------------------
//
//  Listeners (no-ops, subclasses call through super)
//
//------------------------------------------------------------------------------

    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
    }

    @Override
    public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<? extends Object> collectionNew) {
    }

    @Override
    public void observableCollectionDidClear(ObservableCollection<Object> collection) {
    }

    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object) {
    }

    @Override
    public void observableCollectionDidReplaceObjects(ObservableCollection<Object> collection, Collection<? extends Object> collectionNew, Collection<? extends Object> collectionOld) {
    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> pathNew) {
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

//------------------------------------------------------------------------------
//
//  Helpers
//
//------------------------------------------------------------------------------

    /**
     * A disposed command stays callable: canExecute gives false and execute does nothing.
     */
    protected void commandDispose(ICommand command) {
        // Commands of any other type are left as they are.
        if (command instanceof RelayCommand) {
            ((RelayCommand) command).dispose();
        }
    }

    protected String createGUID() {
        return UUID.randomUUID().toString();
    }

    protected <T> ArrayList<T> getVisibleContainersOfClass(Class<T> containerClass) {
        ArrayList<T> containers = new ArrayList<T>();
        // Iterates a copy of the keys, because the weak map can drop entries when garbage is
        // collected and handlers may load or unload during the loop.
        for (ContainerBase container : new ArrayList<ContainerBase>(_visibleContainers.keySet())) {
            if (containerClass.isInstance(container)) {
                containers.add(containerClass.cast(container));
            }
        }
        return containers;
    }

    protected List<ContainerBase> getVisibleContainersWithIdentifier(String identifier) {
        ArrayList<ContainerBase> containers = new ArrayList<ContainerBase>();
        for (ContainerBase container : new ArrayList<ContainerBase>(_visibleContainers.keySet())) {
            // A null identifier matches nothing and gives an empty list.
            if (identifier != null && identifier.equals(container.getIdentifier())) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * Creates, initializes and opens a new container of the class; an opened one is not reused.
     */
    protected ContainerBase showContainerWithClass(Class<?> containerClass) {
        // Unlike selecting a container, this does not consult the handlers' selectContainer.
        ContainerBase container = createContainerWithClass(containerClass);
        initializeContainerAll(container);
        _model.getOpenedContainers().push(container);
        return container;
    }

    /**
     * A new, uninitialized container; null when the class cannot be instantiated.
     */
    protected ContainerBase createContainerWithClass(Class<?> containerClass) {
        try {
            // Needs a no-argument constructor that can be called from here; otherwise the
            // exception is printed and null is returned.
            return (ContainerBase) containerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the setting was never saved.
     */
    protected String baseHandlerSettingsLoad(String name) {
        // The name is bound as a query argument; when several rows match, the first row the cursor
        // returns wins.
        Cursor cursor = _database.getDatabase().query(Database.TableSettings, new String[] {"value"}, "name=?", new String[] {name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    protected void baseHandlerSettingsSave(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // With CONFLICT_REPLACE, a row that clashes on a unique key is replaced instead of making
        // the insert fail.
        _database.getDatabase().insertWithOnConflict(Database.TableSettings, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected boolean baseHandlerPermissionIsGranted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result comes back through MainActivity and permissionResultAll.
     */
    protected void baseHandlerPermissionRequest(String... permissions) {
        // Request code 0 is used for every request, since results are matched by permission name.
        ActivityCompat.requestPermissions(MainActivity.getSharedActivity(), permissions, 0);
    }

    /**
     * Unpacks into the directory of the zip itself.
     */
    protected void baseHandlerZipUncompress(File zip, boolean removeExtension) {
        baseHandlerZipUncompress(zip, zip.getParentFile(), removeExtension);
    }

    /**
     * Unpacks synchronously, replacing existing files. With removeExtension an entry "hash.ext" is
     * written as "hash", the name resources are stored under.
     */
    protected void baseHandlerZipUncompress(File zip, File directory, boolean removeExtension) {
        directory.mkdirs();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Directory entries are only created; nothing is copied for them.
                if (entry.isDirectory()) {
                    new File(directory, entry.getName()).mkdirs();
                    continue;
                }
                // Example: entry "a/photo.jpg" becomes "a/photo" with removeExtension, and stays
                // "a/photo.jpg" without it.
                File file = new File(directory, removeExtension ? FilenameUtils.removeExtension(entry.getName()) : entry.getName());
                // Parent folders are created because entries can arrive before their directory
                // entry, or without one.
                file.getParentFile().mkdirs();
                // Each entry is copied to its end, and an existing file of that name is
                // overwritten.
                try (OutputStream output = new FileOutputStream(file)) {
                    IOUtils.copy(input, output);
                }
            }
        } catch (IOException e) {
            // A read or write failure stops the unpacking and leaves the files already written in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * The resource points at its file in the files directory, named by the bare hash.
     */
    protected ContentResource resourceJalreDorToContent(FTResponseResource source) {
        if (source == null) {
            return null;
        }
        ContentResource resource = new ContentResource();
        resource.setHash(source.getHash());
        resource.setExtension(source.getExtension());
        resource.setSize(source.getSize());
        resource.setPixelWidth(source.getPixelWidth());
        resource.setPixelHeight(source.getPixelHeight());
        // The path has no extension, matching the names that unpacking with removeExtension
        // produces.
        resource.setValue(new File(Globals.directoryFiles(), source.getHash()).getAbsolutePath());
        return resource;
    }

    protected FTResponseResource resourceContentToJalreDor(ContentResource source) {
        if (source == null) {
            return null;
        }
        // Only the descriptive fields go back; the local file path in the value is not carried
        // over.
        FTResponseResource resource = new FTResponseResource();
        resource.setHash(source.getHash());
        resource.setExtension(source.getExtension());
        resource.setSize(source.getSize());
        resource.setPixelWidth(source.getPixelWidth());
        resource.setPixelHeight(source.getPixelHeight());
        return resource;
    }

    /**
     * Replaces the current user's placeholders: {name} (first and last name), {first_name} and
     * {last_name}. Unknown values become empty; null stays null.
     */
    protected String textByReplacingPlaceholdersInText(String text) {
        if (text == null) {
            return null;
        }
        // Example with first name "Ann" and no last name: "Hi {first_name}!" becomes "Hi Ann!",
        // and "{last_name}" becomes empty.
        String firstName = _model.getUser().getValueForMetadata(Users.MetadataFirstName);
        String lastName = _model.getUser().getValueForMetadata(Users.MetadataLastName);
        return text.replace("{name}", Styles.stringJoin(" ", firstName, lastName))
                .replace("{first_name}", firstName != null ? firstName : "")
                .replace("{last_name}", lastName != null ? lastName : "");
    }

    protected String textByReplacingPlaceholdersForContainer(ContainerBase container, String propertyName) {
        // A container without the property gives null, which the placeholder replacement passes
        // through unchanged.
        ContentProperty property = container.getPropertyWithName(propertyName);
        return textByReplacingPlaceholdersInText(property != null ? property.getValue() : null);
    }
}
