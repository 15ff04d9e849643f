package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.beans.PropertyChangeListener;

/**
 * Base for dialogs. The state tells the opener what happened, e.g. 3 = item chosen,
 * 5 = cancelled.
 */
public class DialogBase extends ContainerBase {

    // Constructor
    public DialogBase() {
        super();
    }

    // Properties
    public static final String PropertyState = "state";
    private int _state;
    public int getState() {
        return _state;
    }
    public void setState(int value) {
        int oldValue = _state;
        if (value != oldValue) {
            _state = value;
            notify(PropertyState, oldValue, value);
        }
    }
    /**
     * The opener, registered for this dialog's change events. Setting another one unregisters the
     * previous one.
     */
    private PropertyChangeListener _listener;
    public void setListener(PropertyChangeListener value) {
        if (_listener != null) {
            removePropertyChangeListener(_listener);
        }
        _listener = value;
        if (_listener != null) {
            addPropertyChangeListener(_listener);
        }
    }
    /**
     * The view the dialog was opened from.
     */
    private Object _context;
    public void setContext(Object value) {
        _context = value;
    }

    // Commands
    private ICommand _commandClose;
    public ICommand getCommandClose() {
        return _commandClose;
    }
    public void setCommandClose(ICommand value) {
        _commandClose = value;
    }
}
