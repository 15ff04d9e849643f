package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack that tells its listeners about push, pop, popTo and clear, each after the change.
 * Listeners are notified over a copy of the listener list, so a listener may change the stack or
 * the listeners while it is notified. Only these methods send events; other Vector methods do not.
 */
public class ObservableStack<E> extends Stack<E> {

    private ArrayList<IObservableStackListener<E>> _listeners = new ArrayList<IObservableStackListener<E>>();

    public ObservableStack() {
        super();
    }

    public void addListener(IObservableStackListener<E> listener) {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeListener(IObservableStackListener<E> listener) {
        _listeners.remove(listener);
    }

    @Override
    public E push(E object) {
        super.push(object);
        for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners))
            listener.stackDidPushObject(this, object);
        return object;
    }

    @Override
    public synchronized E pop() {
        E object = super.pop();
        for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners))
            listener.stackDidPopObject(this, object);
        return object;
    }

    /**
     * Null when the stack is empty.
     */
    @Override
    public synchronized E peek() {
        if (isEmpty())
            return null;

        return super.peek();
    }

    /**
     * Pops until the object is on top; the object itself stays. An object not on the stack changes
     * nothing. Sends one stackDidPopToObject with the resulting stack, bottom first.
     */
    public void popTo(E object) {
        int index = lastIndexOf(object);
        if (index < 0)
            return;

        while (size() > index + 1)
            super.pop();

        ArrayList<E> pathNew = new ArrayList<E>(this);
        for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners))
            listener.stackDidPopToObject(this, object, pathNew);
    }

    @Override
    public void clear() {
        super.clear();
        for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners))
            listener.stackDidClear(this);
    }

    public interface IObservableStackListener<T> {
        void stackDidPushObject(ObservableStack<T> stack, T object);

        void stackDidPopObject(ObservableStack<T> stack, T object);

        void stackDidPopToObject(ObservableStack<T> stack, T object, ArrayList<T> pathNew);

        void stackDidClear(ObservableStack<T> stack);
    }
}
