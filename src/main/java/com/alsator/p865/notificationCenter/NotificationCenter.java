package com.alsator.p865.notificationCenter;

import java.util.ArrayList;

/**
 * App-wide notifications identified by an int type. Observers are called in the order they were
 * added.
 */
public class NotificationCenter {

    private static final ArrayList<INotificationCenterObserver> _observers = new ArrayList<INotificationCenterObserver>();

    public static void addObserver(INotificationCenterObserver observer) {
        if (!_observers.contains(observer))
            _observers.add(observer);
    }

    public static void removeObserver(INotificationCenterObserver observer) {
        _observers.remove(observer);
    }

    public static void postNotification(int type) {
        // An observer may add or remove observers while it is notified.
        for (INotificationCenterObserver observer : new ArrayList<INotificationCenterObserver>(_observers))
            observer.notificationReceived(type);
    }

    public interface INotificationCenterObserver {
        void notificationReceived(int type);
    }
}
