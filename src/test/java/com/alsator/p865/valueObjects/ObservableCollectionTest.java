/*
 * Records the callbacks that ObservableCollection and ObservableStack send to their listeners as
 * readable strings, then checks their order and content. Two recorder classes turn each callback
 * into a string such as "add a size 1". The size is read inside the callback, so the string shows
 * whether the change had already happened when the listener heard of it. Two tests let a listener
 * change the collection or the stack from inside its own callback, and pin the nested order of
 * events that follows.
 */
package com.alsator.p865.valueObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The events of ObservableCollection and ObservableStack that the handlers rely on.
 */
public class ObservableCollectionTest {

    /**
     * Logs each collection callback with the size seen at that moment, so the expected lists show
     * that the collection is already changed when listeners are notified.
     */
    private static class CollectionRecorder implements ObservableCollection.IObservableCollectionListener<Object> {
        List<String> events = new ArrayList<>();

        @Override
        public void observableCollectionDidAddObject(ObservableCollection<Object> c, Object object) {
            events.add("add " + object + " size " + c.size());
        }

        @Override
        public void observableCollectionDidAddObjects(ObservableCollection<Object> c, Collection<?> collectionNew) {
            events.add("addAll " + collectionNew);
        }

        @Override
        public void observableCollectionDidClear(ObservableCollection<Object> c) {
            events.add("clear");
        }

        @Override
        public void observableCollectionDidRemoveObject(ObservableCollection<Object> c, Object object) {
            events.add("remove " + object + " size " + c.size());
        }

        @Override
        public void observableCollectionDidReplaceObjects(ObservableCollection<Object> c, Collection<?> n, Collection<?> o) {
            events.add("replace");
        }
    }

    /**
     * Logs each stack callback. For popTo it also logs the pathNew list, so the expected strings
     * pin exactly what stays on the stack.
     */
    private static class StackRecorder implements ObservableStack.IObservableStackListener<String> {
        List<String> events = new ArrayList<>();

        @Override
        public void stackDidPushObject(ObservableStack<String> s, String object) {
            events.add("push " + object);
        }

        @Override
        public void stackDidPopObject(ObservableStack<String> s, String object) {
            events.add("pop " + object);
        }

        @Override
        public void stackDidPopToObject(ObservableStack<String> s, String object, ArrayList<String> pathNew) {
            events.add("popTo " + object + " " + pathNew);
        }

        @Override
        public void stackDidClear(ObservableStack<String> s) {
            events.add("clear");
        }
    }

    @Test
    public void collectionSendsEventsAfterEachChange() {
        ObservableCollection<Object> collection = new ObservableCollection<>();
        CollectionRecorder recorder = new CollectionRecorder();
        // The recorder is added twice, but each event appears once in the expected list, so a
        // duplicate registration does not double the notifications.
        collection.addListener(recorder);
        collection.addListener(recorder);

        collection.add("a");
        // The addAll callback receives the added collection as a whole, so it is logged once as
        // "[b, c]" rather than as two adds.
        collection.addAll(Arrays.asList("b", "c"));
        collection.remove("b");
        // Removing an object that is not present sends no event.
        collection.remove("absent");
        collection.clear();
        // After removeListener, the later add of "d" must not reach the recorder.
        collection.removeListener(recorder);
        collection.add("d");

        assertEquals(Arrays.asList("add a size 1", "addAll [b, c]", "remove b size 2", "clear"), recorder.events);
    }

    @Test
    public void listenerMayRemoveTheAddedObjectWhileNotified() {
        final ObservableCollection<Object> collection = new ObservableCollection<>();
        CollectionRecorder remover = new CollectionRecorder() {
            @Override
            public void observableCollectionDidAddObject(ObservableCollection<Object> c, Object object) {
                super.observableCollectionDidAddObject(c, object);
                // Removing the object inside the add callback fires a nested remove event, and it
                // runs before the add notification reaches the next listener.
                c.remove(object);
                // The listener removes itself while notifications are still being sent; the loop
                // over listeners must not break, since the later listener is still called.
                c.removeListener(this);
            }
        };
        CollectionRecorder later = new CollectionRecorder();
        collection.addListener(remover);
        collection.addListener(later);

        collection.add("x");

        assertEquals(0, collection.size());
        assertEquals(Arrays.asList("add x size 1", "remove x size 0"), remover.events);
        // The second listener still hears the add, after the remove it did not see coming
        assertEquals(Arrays.asList("remove x size 0", "add x size 0"), later.events);
    }

    @Test
    public void stackSendsEventsAndPopToKeepsTheObjectOnTop() {
        ObservableStack<String> stack = new ObservableStack<>();
        StackRecorder recorder = new StackRecorder();
        stack.addListener(recorder);

        // peek on an empty stack returns null rather than throwing.
        assertNull(stack.peek());
        stack.push("root");
        stack.push("a");
        stack.push("b");
        stack.push("c");
        assertEquals("c", stack.pop());
        // popTo keeps "root" on top and drops a and b, since c was already popped. It sends one
        // popTo event with the remaining path [root] instead of a pop per object.
        stack.popTo("root");
        // popTo with an object that is not on the stack changes nothing and sends no event.
        stack.popTo("absent");

        assertEquals("root", stack.peek());
        assertEquals(1, stack.size());
        assertEquals(Arrays.asList("push root", "push a", "push b", "push c", "pop c", "popTo root [root]"), recorder.events);

        stack.clear();
        assertNull(stack.peek());
        // This checks only that a clear event was sent, not where it falls in the list.
        assertTrue(recorder.events.contains("clear"));
    }

    @Test
    public void stackListenerMayPopWhileNotifiedOfPush() {
        ObservableStack<String> stack = new ObservableStack<>();
        StackRecorder popper = new StackRecorder() {
            @Override
            public void stackDidPushObject(ObservableStack<String> s, String object) {
                super.stackDidPushObject(s, object);
                // It pops only on "x", so "root" stays. The pop runs inside the push notification,
                // which is why its event comes right after "push x".
                if (object.equals("x"))
                    s.pop();
            }
        };
        stack.addListener(popper);

        stack.push("root");
        stack.push("x");

        assertSame("root", stack.peek());
        assertEquals(Arrays.asList("push root", "push x", "pop x"), popper.events);
    }
}
