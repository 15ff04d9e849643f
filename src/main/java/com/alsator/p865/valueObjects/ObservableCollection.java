/*
 * An ArrayList whose add, addAll, remove and clear first change the list through the superclass
 * and then call each registered listener. Listeners are kept in their own list, each at most once.
 * Mutators that are not overridden here, such as set, add at an index or removal by index, change
 * the list without any event.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List that tells its listeners about add, addAll, remove and clear, each after the change.
 * Listeners are notified over a copy of the listener list, so a listener may change the
 * collection or the listeners while it is notified.
 */
public class ObservableCollection<E> extends ArrayList<E> {

    private ArrayList<IObservableCollectionListener<E>> _listeners = new ArrayList<IObservableCollectionListener<E>>();

    public ObservableCollection() {
        super();
    }

    public void addListener(IObservableCollectionListener<E> listener) {
        // contains uses equals, so registering the same listener twice still gives it one call per
        // event.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeListener(IObservableCollectionListener<E> listener) {
        _listeners.remove(listener);
    }

    @Override
    public boolean add(E object) {
        boolean result = super.add(object);
        for (IObservableCollectionListener<E> listener : new ArrayList<IObservableCollectionListener<E>>(_listeners))
            listener.observableCollectionDidAddObject(this, object);
        // ArrayList.add always returns true, so every add notifies, including null and duplicate
        // elements.
        return result;
    }

    @Override
    public boolean addAll(Collection<? extends E> collectionNew) {
        boolean result = super.addAll(collectionNew);
        // An empty argument leaves the list unchanged and returns before any listener runs. A
        // non-empty one sends a single event carrying the whole argument, not one event per
        // element.
        if (!result)
            return false;
        for (IObservableCollectionListener<E> listener : new ArrayList<IObservableCollectionListener<E>>(_listeners))
            listener.observableCollectionDidAddObjects(this, collectionNew);
        return true;
    }

    /**
     * Removing an object that is not in the collection sends nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object object) {
        // Only the first equal element is removed: on [a, b, a] one call leaves [b, a] and sends
        // one event.
        if (!super.remove(object))
            return false;
        for (IObservableCollectionListener<E> listener : new ArrayList<IObservableCollectionListener<E>>(_listeners))
            listener.observableCollectionDidRemoveObject(this, (E) object);
        return true;
    }

    @Override
    public void clear() {
        super.clear();
        // Notifies even when the list was already empty, because the previous size is never
        // checked.
        for (IObservableCollectionListener<E> listener : new ArrayList<IObservableCollectionListener<E>>(_listeners))
            listener.observableCollectionDidClear(this);
    }

    public interface IObservableCollectionListener<T> {
        void observableCollectionDidAddObject(ObservableCollection<T> collection, T object);

        void observableCollectionDidAddObjects(ObservableCollection<T> collection, Collection<? extends T> collectionNew);

        void observableCollectionDidClear(ObservableCollection<T> collection);

        void observableCollectionDidRemoveObject(ObservableCollection<T> collection, T object);

        void observableCollectionDidReplaceObjects(ObservableCollection<T> collection, Collection<? extends T> collectionNew, Collection<? extends T> collectionOld);
    }
}
