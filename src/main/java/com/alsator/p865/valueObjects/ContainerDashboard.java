/*
 * Extends the folder container with dashboard data: lists of session, like, contact and tab
 * containers, a QR code bitmap, a starting tab choice and three extra command slots. The list and
 * bitmap setters notify under the string keys declared at the top. Commands and the start tab are
 * plain fields without notification.
 */
package com.alsator.p865.valueObjects;

import android.graphics.Bitmap;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;
import java.util.List;

public class ContainerDashboard extends ContainerFolder {
    
    // Constructor
    public ContainerDashboard () {
        super();
    }
    
    // Properties
    public static final String PropertySessions = "sessions";
    public static final String PropertyLikes = "likes";
    public static final String PropertyContacts = "contacts";
    public static final String PropertyQRCode = "qrcode";
    public static final String PropertyTabs = "tabs";

    // Commands
    private ICommand _commandArchievements;
    public ICommand getCommandArchievements() {
        return _commandArchievements;
    }
    public void setCommandArchievements(ICommand value) {
        _commandArchievements = value;
    }
    private ICommand _commandQRCode;
    public ICommand getCommandQRCode() {
        return _commandQRCode;
    }
    public void setCommandQRCode(ICommand value) {
        _commandQRCode = value;
    }
    private ICommand _commandTabs;
    public ICommand getCommandTabs() {
        return _commandTabs;
    }
    public void setCommandTabs(ICommand value) {
        _commandTabs = value;
    }
    /**
     * Defaults to Tabs.Default; the setter stores the value without notifying.
     */
    private Tabs _tabVisibleAtStart = Tabs.Default;
    public Tabs getTabVisibleAtStart() {
        return _tabVisibleAtStart;
    }
    public void setTabVisibleAtStart(Tabs value) {
        _tabVisibleAtStart = value;
    }
    public enum Tabs {
        Default,
        QRCode,
        Agenda,
        Likes,
        Contacts,
        Tabs
    }

    // Lists
    private ArrayList<ContainerBase> _sessions;
    public ArrayList<ContainerBase> getSessions() {
        return _sessions;
    }
    /**
     * Compares references, not contents. Adding items to the current list and passing the same
     * list back neither stores nor notifies, while a new list instance with equal items does
     * notify. setLikes behaves the same.
     */
    public void setSessions(ArrayList<ContainerBase> value) {
        if (value != _sessions) {
            _sessions = value;
            notify(PropertySessions);
        }
    }
    private ArrayList<ContainerBase> _likes;
    public ArrayList<ContainerBase> getLikes() {
        return _likes;
    }
    public void setLikes(ArrayList<ContainerBase> value) {
        if (value != _likes) {
            _likes = value;
            notify(PropertyLikes);
        }
    }
    private List<ContainerBase> _contacts;
    public List<ContainerBase> getContacts() {
        return _contacts;
    }
    /**
     * Notifies on every call, including when the same list is passed again; setTabs does the same.
     */
    public void setContacts(List<ContainerBase> value) {
        _contacts = value;
        notify(PropertyContacts);
    }
    private Bitmap _imageQRCode;
    public Bitmap getImageQRCode() {
        return _imageQRCode;
    }
    /**
     * Reference check, so a new Bitmap object with identical pixels still counts as a change and
     * notifies under the qrcode key.
     */
    public void setImageQRCode(Bitmap value) {
        if (_imageQRCode != value) {
            _imageQRCode = value;
            notify(PropertyQRCode);
        }
    }
    private List<ContainerBase> _tabs;
    public List<ContainerBase> getTabs() {
        return _tabs;
    }
    public void setTabs(List<ContainerBase> value) {
        _tabs = value;
        notify(PropertyTabs);
    }
}
