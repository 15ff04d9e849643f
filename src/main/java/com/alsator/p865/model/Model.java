package com.alsator.p865.model;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerNavigation;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Central class for all data.
 *
 */
public class Model implements PropertyChangeListener {

//------------------------------------------------------------------------------
//
//  Class constants
//
//------------------------------------------------------------------------------

    public static final String PropertyContainerChatbot = "containerChatbot";
    public static final String PropertyDialog = "dialog";

///////////////////////////////////////////////////////////////////////////////
// Class instance variables
///////////////////////////////////////////////////////////////////////////////

    /* Model may only exist as single object identified by the variable below */
    private static Model _instance;

//------------------------------------------------------------------------------
//
//  Instance variables
//
//------------------------------------------------------------------------------

    /* Dispatches property change notifications to the registered listeners */
    private PropertyChangeSupport _propertyChangeSupport;
    /* Requests that are pending */
    private ObservableCollection<Object> _requests;
    /* Requests that have been completed */
    private ObservableCollection<Object> _completedRequests;
    /* Handles all information regarding the login credentials as well as related user information */
    private ContainerLogin _user;
    /* Handles all information regarding all project related information */
    private ContainerProject _project;
    /* Handles all information regarding container content */
    private ContainerContent _containerContent;
    /**
     * Null until setContainerChatbot is called. The constructor does not create it.
     */
    private ContainerChatbot _containerChatbot;
    /* Handles all changes to the opened container stack */
    private ObservableStack<ContainerBase> _openedContainers;
    /* Handles all navigation changes to the navigation stack */
    private ContainerNavigation _navigation;
    /**
     * Null when no dialog is shown. Changes are announced under PropertyDialog.
     */
    private DialogBase _dialog;

//------------------------------------------------------------------------------
//
//  Constructor and Destructor
//
//------------------------------------------------------------------------------

    private Model() {
        super();

        /* Sets up the change support class for handling data changes between this module and everything else */
        _propertyChangeSupport = new PropertyChangeSupport(this);

        // Both collections exist from construction, so getRequests and getCompletedRequests never
        // return null.
        _requests = new ObservableCollection<Object>();
        _completedRequests = new ObservableCollection<Object>();

        _user = new ContainerLogin();
        _project = new ContainerProject();
        _containerContent = new ContainerContent();
        _openedContainers = new ObservableStack<ContainerBase>();
    }

    /**
     * Releases the shared instance if it is this one and drops the change support.
     */
    public void dispose() {
        // Only the current shared instance clears the static field, so a stale Model cannot
        // discard a newer one.
        if(_instance == this) {
            _instance = null;
        }

        // After this, any listener registration, removal or notify on this object fails because
        // the change support is gone.
        _propertyChangeSupport = null;
    }

//------------------------------------------------------------------------------
//
//  Accessor methods
//
//------------------------------------------------------------------------------

    /**
     * Returns the existing Model instance.
     *
     * @return Model
     */
    public static synchronized Model getInstance() {
        /* The instance may only be generated in the case there is no instance available */
        if(_instance == null)
        {
            /* After calling the constructor (instance is used), the variable can only be reverted back to null in the function dispose() */
            _instance = new Model();
        }

        return _instance;
    }

//------------------------------------------------------------------------------
//
//  Notification
//
//------------------------------------------------------------------------------

    /**
     * Notifies all listeners of an event related to this class.
     *
     * @param propertyName Unique identifier for all properties
     * @param oldValue Value storing the information before the change
     * @param newValue Value storing the information after the change
     */
    protected void notify(String propertyName, Object oldValue, Object newValue) {
        // Goes through propertyChange, so events raised here and events forwarded from elsewhere
        // take the same path.
        propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

//------------------------------------------------------------------------------
//
//  Event listeners and handlers
//
//------------------------------------------------------------------------------

    /**
     * Registers a listener to receive notifications of any changes to the data
     * of this class.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this._propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Registers a listener to receive notifications of changes to the specified
     * property of this class.
     *
     * @param propertyName the name of the property to listen for.
     * @param listener     the listener
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a listener from notifications of changes to this
     * class.
     *
     * @param listener The listener that was being notified.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Removes a listener from notifications of changes to the specified property for this
     * class.
     *
     * @param propertyName the name of the property to unlisten for.
     * @param listener the listener that was being notified.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

//------------------------------------------------------------------------------
//
//  Getter and Setter
//
//------------------------------------------------------------------------------

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Re-fires the event unchanged, keeping its original source. Following the
        // PropertyChangeSupport rules, nothing fires when the old and new values are equal and not
        // null.
        _propertyChangeSupport.firePropertyChange(event);
    }

    public ObservableCollection<Object> getRequests() {
        return _requests;
    }

    public ObservableCollection<Object> getCompletedRequests() {
        return _completedRequests;
    }

    public ContainerLogin getUser() {
        return _user;
    }

    public ContainerProject getProject() {
        return _project;
    }

    public ObservableStack<ContainerBase> getOpenedContainers() {
        return _openedContainers;
    }

    public ContainerContent getContainerContent() {
        return _containerContent;
    }

    public ContainerChatbot getContainerChatbot() {
        return _containerChatbot;
    }

    public void setContainerChatbot(ContainerChatbot value) {
        ContainerChatbot oldValue = _containerChatbot;
        _containerChatbot = value;
        notify(Model.PropertyContainerChatbot, oldValue, value);
    }

    public ContainerNavigation getNavigation() {
        return _navigation;
    }

    /**
     * Unlike setDialog, this setter sends no notification. _navigation stays null until it is
     * first set.
     */
    public void setNavigation(ContainerNavigation value) {
        _navigation = value;
    }

    public DialogBase getDialog() {
        return _dialog;
    }

    public void setDialog(DialogBase value) {
        DialogBase oldValue = _dialog;
        // Compared by reference, so setting the same dialog object again sends no notification.
        if(value != oldValue) {
            _dialog = value;
            notify(Model.PropertyDialog, oldValue, value);
        }
    }
}
