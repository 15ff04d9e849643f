package jalredor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;

/**
 * Sends PropertyChangeEvents with this object as source. Listeners are kept here, outside any
 * property store.
 */
public class FTObservable {

    private PropertyChangeSupport _propertyChangeSupport;

    public FTObservable() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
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

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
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
