/*
 * Tracks two counters, the total of queued requests and how many are done. Each setter notifies
 * under its own property name with the old and new values, and only when the value actually
 * changes.
 */
package com.alsator.p865.valueObjects;

/**
 * Synchronization screen showing how many of the queued requests are done.
 */
public class ContainerSynchronization extends ContainerBase {

    // Constructor
    public ContainerSynchronization() {
        super();
    }

    // Properties
    public static final String PropertyCountItemsTotal = "countItemsTotal";
    private int _countItemsTotal;
    public int getCountItemsTotal() {
        return _countItemsTotal;
    }
    public void setCountItemsTotal(int value) {
        // The old value is kept before assignment so the notification can carry it; for example,
        // going from 3 to 5 sends countItemsTotal with 3 and 5, while setting 5 again sends
        // nothing.
        int oldValue = _countItemsTotal;
        if (value != oldValue) {
            _countItemsTotal = value;
            notify(PropertyCountItemsTotal, oldValue, value);
        }
    }
    public static final String PropertyCountItemsDone = "countItemsDone";
    private int _countItemsDone;
    public int getCountItemsDone() {
        return _countItemsDone;
    }
    public void setCountItemsDone(int value) {
        int oldValue = _countItemsDone;
        // No check keeps the done count at or below the total; each counter is set and notified on
        // its own.
        if (value != oldValue) {
            _countItemsDone = value;
            notify(PropertyCountItemsDone, oldValue, value);
        }
    }
}
