/*
 * Tests BaseHandler's static dispatch with small handlers that give fixed answers. Selection needs
 * the consent of every registered handler, creation takes the first non-null container, and the
 * select, back and home commands of initialized containers act on the Model's opened-containers
 * stack. Two further tests cover a handler's settings store and zip extraction into a temporary
 * folder. setUp installs a shared activity and drops the Database singleton; tearDown disposes
 * every handler made through handler(), and the Model, so no registration carries into the next
 * test.
 */
package com.alsator.p865.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableStack;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseHandlerTest {

    /**
     * Answers the dispatch hooks with fixed values and records what it was asked to select.
     */
    private static class TestHandler extends BaseHandler {
        /**
         * Fixed answers: whether a selection is allowed, whether selectContainer claims it, and
         * the container returned for "known".
         */
        private final boolean _canSelect;
        private final boolean _select;
        private final ContainerBase _created;
        /**
         * Every container passed to selectContainer, in call order, whatever _select says.
         */
        private final ArrayList<ContainerBase> _selected = new ArrayList<ContainerBase>();

        TestHandler(boolean canSelect, boolean select, ContainerBase created) {
            _canSelect = canSelect;
            _select = select;
            _created = created;
        }

        @Override
        public boolean canSelectContainer(ContainerBase container) {
            return _canSelect;
        }

        @Override
        public boolean selectContainer(ContainerBase container) {
            _selected.add(container);
            return _select;
        }

        @Override
        protected ContainerBase createContainerWithIdentifier(String identifier) {
            // Any other identifier gives null, which lets a test see what the dispatch returns
            // when no handler creates anything.
            return "known".equals(identifier) ? _created : null;
        }
    }

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Every handler a test creates, so tearDown can dispose them; dispose also takes a handler out
     * of the dispatch, as the first test shows.
     */
    private ArrayList<BaseHandler> _handlers = new ArrayList<BaseHandler>();

    @Before
    public void setUp() throws Exception {
        installSharedActivity();
        // Each test gets a database on its own context.
        setStatic(Database.class, "_instance", null);
    }

    @After
    public void tearDown() {
        for (BaseHandler handler : _handlers) {
            handler.dispose();
        }
        // Disposes the Model singleton whose stack the command tests push onto.
        Model.getInstance().dispose();
    }

    /**
     * Database and getContext() use MainActivity.getSharedActivity(); an activity that is only
     * attached to the application context is enough here.
     */
    private void installSharedActivity() throws Exception {
        // Created with new rather than through an activity controller, so no lifecycle method
        // runs.
        MainActivity activity = new MainActivity();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection; it
        // gives the activity the application as its base context.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(activity, RuntimeEnvironment.getApplication());
        setStatic(MainActivity.class, "_sharedActivity", activity);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Three initialized containers pushed in order: the root, then two above it. */
    private static ContainerBase[] openThree(ObservableStack<ContainerBase> stack) {
        ContainerBase[] opened = new ContainerBase[3];
        // The returned container is what gets pushed; pushing in order leaves opened[2] on top and
        // opened[0] at the bottom.
        for (int i = 0; i < opened.length; i++) {
            opened[i] = BaseHandler.initializeContainerAll(new ContainerBase());
            stack.push(opened[i]);
        }
        return opened;
    }

    private TestHandler handler(boolean canSelect, boolean select, ContainerBase created) {
        TestHandler handler = new TestHandler(canSelect, select, created);
        _handlers.add(handler);
        return handler;
    }

    @Test
    public void selectingNeedsEveryHandlerToAgree() {
        // The first handler allows and the second refuses. One refusal makes both the static check
        // and the root's select command say no, even for a container that was never initialized.
        handler(true, false, null);
        TestHandler refusing = handler(false, false, null);
        ContainerBase root = BaseHandler.initializeContainerAll(new ContainerBase());
        ContainerBase container = new ContainerBase();

        assertFalse(BaseHandler.canSelectContainerAll(container));
        assertFalse(root.getCommandSelect().canExecute(container));

        // Once disposed, the refusing handler takes no part, so the remaining yes decides.
        refusing.dispose();
        assertTrue(BaseHandler.canSelectContainerAll(container));
        assertTrue(root.getCommandSelect().canExecute(container));
    }

    @Test
    public void firstCreatorWins() {
        ContainerBase first = new ContainerBase();
        // Both handlers would create a container for "known"; the one registered first supplies
        // it.
        handler(true, false, first);
        handler(true, false, new ContainerBase());

        assertSame(first, BaseHandler.createContainerWithIdentifierAll("known"));
        // No handler knows "unknown", so the dispatch gives null.
        assertNull(BaseHandler.createContainerWithIdentifierAll("unknown"));
    }

    @Test
    public void unhandledSelectionIsPushedAndHandledOneIsNot() {
        TestHandler first = handler(true, false, null);
        ObservableStack<ContainerBase> stack = Model.getInstance().getOpenedContainers();
        ContainerBase root = BaseHandler.initializeContainerAll(new ContainerBase());
        stack.push(root);

        ContainerBase unhandled = new ContainerBase();
        // The only handler returns false from selectContainer, so the generic step pushes the
        // container; the handler was still asked.
        root.getCommandSelect().execute(unhandled);
        assertSame(unhandled, stack.peek());
        assertSame(unhandled, first._selected.get(0));

        // Handlers are asked in registration order: first declines again, selecting claims the
        // container and the dispatch stops there, so nothing is pushed and last is never asked.
        TestHandler selecting = handler(true, true, null);
        TestHandler last = handler(true, false, null);
        ContainerBase handled = new ContainerBase();
        root.getCommandSelect().execute(handled);
        assertSame(unhandled, stack.peek());
        assertSame(handled, selecting._selected.get(0));
        assertTrue(last._selected.isEmpty());
    }

    @Test
    public void backPopsOnlyTheTopContainerAlsoWhenReplaced() {
        TestHandler owner = handler(true, false, null);
        ObservableStack<ContainerBase> stack = Model.getInstance().getOpenedContainers();
        ContainerBase[] opened = openThree(stack);
        ContainerBase root = opened[0], first = opened[1], second = opened[2];

        // Back is only available on the top container, and first sits under second.
        assertFalse(first.getCommandBack().canExecute(null));
        assertTrue(second.getCommandBack().canExecute(null));
        second.getCommandBack().execute(null);
        assertSame(first, stack.peek());

        // A handler's own Back command still reaches the generic behaviour through super.
        first.setCommandBack(new RelayCommand(first, owner));
        // After the pop first is on top, so the replaced command can run, and it pops down to the
        // root.
        assertTrue(first.getCommandBack().canExecute(null));
        first.getCommandBack().execute(null);
        assertSame(root, stack.peek());
        // With one container left, Back is disabled.
        assertFalse(root.getCommandBack().canExecute(null));
    }

    @Test
    public void homePopsToTheRoot() {
        handler(true, false, null);
        ObservableStack<ContainerBase> stack = Model.getInstance().getOpenedContainers();
        ContainerBase[] opened = openThree(stack);
        ContainerBase root = opened[0], first = opened[1], second = opened[2];

        // Home from the third container pops everything above the root at once.
        assertTrue(second.getCommandHome().canExecute(null));
        second.getCommandHome().execute(null);
        assertEquals(1, stack.size());
        assertSame(root, stack.peek());
        // On the root alone Home is disabled, as Back is.
        assertFalse(root.getCommandHome().canExecute(null));
    }

    @Test
    public void settingsRoundTrip() {
        TestHandler handler = handler(true, false, null);

        // A key that was never saved reads as null.
        assertNull(handler.baseHandlerSettingsLoad("Key"));
        handler.baseHandlerSettingsSave("Key", "1");
        assertEquals("1", handler.baseHandlerSettingsLoad("Key"));
        // Saving the same key again replaces the value, and a value containing a single quote
        // reads back unchanged.
        handler.baseHandlerSettingsSave("Key", "O'Neil");
        assertEquals("O'Neil", handler.baseHandlerSettingsLoad("Key"));
        // Keys are kept apart: saving Key leaves Other unset.
        assertNull(handler.baseHandlerSettingsLoad("Other"));
    }

    @Test
    public void zipUncompressWithAndWithoutExtension() throws Exception {
        TestHandler handler = handler(true, false, null);
        File zip = _folder.newFile("package.zip");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            // One hash-named entry with an extension and a data.xml entry, each with known text.
            output.putNextEntry(new ZipEntry("abc123.png"));
            output.write("image".getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
            output.putNextEntry(new ZipEntry("data.xml"));
            output.write("<Containers/>".getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
        }

        // Without a directory the entries land next to the zip, names unchanged.
        handler.baseHandlerZipUncompress(zip, false);
        assertEquals("image", FileUtils.readFileToString(new File(zip.getParentFile(), "abc123.png"), StandardCharsets.UTF_8));
        assertEquals("<Containers/>", FileUtils.readFileToString(new File(zip.getParentFile(), "data.xml"), StandardCharsets.UTF_8));

        // With the flag each entry is written under its name without extension.
        File files = new File(_folder.getRoot(), "files");
        // The files directory is not created beforehand; the call writes into it.
        handler.baseHandlerZipUncompress(zip, files, true);
        assertEquals("image", FileUtils.readFileToString(new File(files, "abc123"), StandardCharsets.UTF_8));
        // data.xml loses its extension as well, so only its existence is checked.
        assertTrue(new File(files, "data").exists());
        // With the flag set, the name with its extension is not written as well.
        assertFalse(new File(files, "abc123.png").exists());
    }
}
