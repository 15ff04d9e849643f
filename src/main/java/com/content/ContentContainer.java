package com.content;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

/**
 * Node of the content tree: identifier, title, type, parent, children and an ordered list of
 * properties. Changes of title and children are sent as "title" and "children".
 */
public class ContentContainer {

    private PropertyChangeSupport _propertyChangeSupport;

    private String _identifier;
    private String _title;
    private String _contentType;
    private ContentContainer _parent;
    private ArrayList<ContentContainer> _children;
    private ArrayList<ContentProperty> _properties;
    private boolean _isHidden;

    public ContentContainer() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
        _children = new ArrayList<ContentContainer>();
        _properties = new ArrayList<ContentProperty>();
    }

    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(String identifier) {
        this._identifier = identifier;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        String oldValue = _title;
        _title = title;
        notify("title", oldValue, title);
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContentType(String contentType) {
        this._contentType = contentType;
    }

    public ContentContainer getParent() {
        return _parent;
    }

    public void setParent(ContentContainer parent) {
        this._parent = parent;
    }

    /**
     * The live list, not a copy. Null after setChildren(null).
     */
    public ArrayList<ContentContainer> getChildren() {
        return _children;
    }

    /**
     * Does not change the parents of the children. An equal list sends no "children" event.
     */
    public void setChildren(ArrayList<ContentContainer> children) {
        ArrayList<ContentContainer> oldValue = _children;
        _children = children;
        notify("children", oldValue, children);
    }

    public boolean getIsHidden() {
        return _isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this._isHidden = isHidden;
    }

    public ArrayList<ContentProperty> getProperties() {
        return _properties;
    }

    public void setProperties(ArrayList<ContentProperty> properties) {
        this._properties = properties;
    }

    public ContentProperty getPropertyWithName(String name) {
        for (ContentProperty property : _properties) {
            if (name.equals(property.getName()))
                return property;
        }
        return null;
    }

    public ContentProperty getPropertyWithValue(String value) {
        if (value == null)
            return null;

        for (ContentProperty property : _properties) {
            if (value.equals(property.getValue()))
                return property;
        }
        return null;
    }

    /**
     * Value of the first property with this name, null if there is none.
     */
    public String readProperty(String name) {
        ContentProperty property = getPropertyWithName(name);
        return property != null ? property.getValue() : null;
    }

    /**
     * Replaces the value of the first property with this name, or appends a new property.
     */
    public void setProperty(String name, String value) {
        ContentProperty property = getPropertyWithName(name);
        if (property == null) {
            property = new ContentProperty();
            property.setName(name);
            _properties.add(property);
        }
        property.setValue(value);
    }

    /**
     * Both values are null, so the event is always sent.
     */
    public void notify(String propertyName) {
        _propertyChangeSupport.firePropertyChange(propertyName, null, null);
    }

    /**
     * No event is sent when both values are equal and not null.
     */
    public void notify(String propertyName, Object oldValue, Object newValue) {
        _propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * True if the listener is registered for all properties or for a named one.
     */
    public boolean isListener(PropertyChangeListener listener) {
        for (PropertyChangeListener registered : _propertyChangeSupport.getPropertyChangeListeners()) {
            if (registered == listener)
                return true;
            if (registered instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy) registered).getListener() == listener)
                return true;
        }
        return false;
    }

}
