/*
 * Base for tests that run the whole app under Robolectric against a backend server started fresh
 * for each test. After each test the activity goes through pause, stop and destroy, app statics
 * are cleared by reflection and the server is stopped. Tests drive the app through startApp,
 * through waits that advance the main looper's simulated clock until a condition holds, and
 * through look-ups that walk the shown view tree by class, label or hint. The login flows are
 * built from these; the view and text helpers read the activity field that startApp sets.
 */
package com.alsator.p865;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.content.ContentContainer;
import com.content.ContentHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Starts the stand-in backend and the app as MainActivity does, and offers the waits and view look-ups
 * the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Server for the current test, replaced in each startBackend and stopped in stopApp.
     */
    protected BackendServer backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        // Set before any startApp call, so the value is already in place for everything the app
        // does in this test.
        System.setProperty("p865.interfaceURL", backend.getInterfaceURL());
        // Cleared here as well as in stopApp, so a test starts clean even if an earlier teardown
        // threw before reaching its own reset.
        resetStatics();
    }

    @After
    public void stopApp() throws Exception {
        // Tests that never call startApp have no activity to take down.
        if (controller != null) {
            // Takes the activity through the lifecycle in order before any singleton it may use is
            // cleared.
            controller.pause().stop().destroy();
        }
        resetStatics();
        backend.stop();
    }

    /** Robolectric keeps static state between tests: the app's singletons start anew for each. */
    private static void resetStatics() throws Exception {
        Field database = Class.forName("com.alsator.p865.model.Database").getDeclaredField("_instance");
        database.setAccessible(true);
        Object instance = database.get(null);
        // Only an opened database is closed, and before the field is nulled, so its SQLite helper
        // does not stay open into the next test.
        if (instance != null) {
            ((android.database.sqlite.SQLiteOpenHelper) instance).close();
            database.set(null, null);
        }
        // The handler list is emptied in place rather than replaced, so BaseHandler keeps the same
        // static list object.
        Field handlers = Class.forName("com.alsator.p865.controller.BaseHandler").getDeclaredField("_handlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
        setStatic(Model.class, "_instance", null);
        setStatic(MainActivity.class, "_sharedActivity", null);
        // FileProvider caches its roots, which lie in each test's own temporary directories.
        Field fileProviderRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity startApp() {
        // setup() takes the activity through create, start and resume to a visible window; the 300
        // ms idle then runs the main-thread work queued by that.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(300);
        return activity;
    }

    /** Runs the main looper for the given simulated time. */
    protected void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due in that span;
        // no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, with short real pauses for the web client's background threads, until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 20 s of real time. Each round adds 100 ms of simulated time and sleeps
        // 10 ms for real, so a long wait can move the clock by up to about 200 s of simulated time
        // before it fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued requests go out and their replies come back. */
    protected void settle() {
        // An empty queue only shows that the last request has left; the fixed 500 ms idle after it
        // is all the time given to what follows.
        waitUntil("the request queue to empty", () -> Model.getInstance().getRequests().size() == 0);
        idle(500);
    }

    protected ContainerBase top() {
        return Model.getInstance().getOpenedContainers().peek();
    }

    protected <T extends ContainerBase> T waitForTop(Class<T> cls) {
        // isInstance is false for null, so an empty stack just keeps the wait going.
        waitUntil(cls.getSimpleName() + " on top", () -> cls.isInstance(top()));
        return cls.cast(top());
    }

    /** The container of the class with the identifier in the content, or null. */
    protected static <T extends ContentContainer> T content(Class<T> cls, String identifier) {
        // Searches below the content root depth-first and returns the first match, so with
        // duplicate identifiers the earliest one in the tree wins; the identifier argument must
        // not be null.
        for (T container : ContentHandler.getAllContainerFromParent(Model.getInstance().getContainerContent(), cls)) {
            if (identifier.equals(container.getIdentifier())) {
                return container;
            }
        }
        return null;
    }

    /** What a tapped preview does. */
    protected void select(ContainerBase container) {
        ContainerBase top = top();
        // Checked first, so a selection the handlers refuse fails the test here and names the
        // container.
        assertTrue("cannot select " + container.getIdentifier(), top.getCommandSelect().canExecute(container));
        top.getCommandSelect().execute(container);
        idle(300);
    }

    protected static List<String> identifiers(List<? extends ContentContainer> containers) {
        List<String> result = new ArrayList<String>();
        for (ContentContainer container : containers) {
            result.add(container.getIdentifier());
        }
        return result;
    }

    protected String text(int id) {
        return activity.getString(id);
    }

    protected <T extends View> List<T> views(Class<T> cls) {
        return views(activity.getWindow().getDecorView(), cls);
    }

    /** The shown views of the class in the tree of the root, the root included. */
    protected static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> result = new ArrayList<T>();
        collect(root, cls, result);
        return result;
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> result) {
        // isShown needs the view and every ancestor visible and attached; the walk still descends
        // into hidden groups, but nothing under them passes this test.
        if (cls.isInstance(view) && view.isShown()) {
            result.add(cls.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), cls, result);
            }
        }
    }

    /** The template showing the container on top. */
    protected ContainerBaseTemplate template() {
        for (ContainerBaseTemplate template : views(ContainerBaseTemplate.class)) {
            // Identity, not equality, ties a template to the top container; the first one in tree
            // order wins.
            if (template.getContainer() == top()) {
                return template;
            }
        }
        throw new AssertionError("no template for " + top());
    }

    protected CustomButton button(int textId) {
        String label = text(textId);
        for (CustomButton button : views(CustomButton.class)) {
            // contentEquals compares the text whatever CharSequence type the label holds; if two
            // shown buttons have the same label, the first in tree order is returned.
            if (label.contentEquals(button.getTextLabel().getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    protected void click(int textId) {
        button(textId).performClick();
        idle(100);
    }

    protected CustomTextField field(int hintId) {
        String hint = text(hintId);
        for (CustomTextField field : views(CustomTextField.class)) {
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                return field;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** Types into the field as a user does: it takes the focus, then gets the text. */
    protected void type(int hintId, String value) {
        CustomTextField field = field(hintId);
        field.requestFocus();
        field.setText(value);
        idle(100);
    }

    /** Logs in with the login screen, lets the onboarding run and skips the push page; stops on the profile page. */
    protected ContainerProfile loginToProfile(String loginName, String password) {
        startApp();
        // Each waitForTop gives up after 20 s of real time, with the expected class named in the
        // message.
        waitForTop(ContainerLogin.class);
        type(R.string.LoginLoginToken, loginName);
        type(R.string.LoginLoginPassword, password);
        click(R.string.LoginLogin);
        waitForTop(ContainerWizardPush.class);
        click(R.string.WizardButtonSkip);
        return waitForTop(ContainerProfile.class);
    }

    /** The whole onboarding up to the home screen. */
    protected void loginToHome(String loginName, String password) {
        loginToProfile(loginName, password);
        click(R.string.ProfileSave);
        // Both must hold: the user's state is completed and the content root itself is on top of
        // the stack.
        waitUntil("the home screen", () -> Model.getInstance().getUser().getState() == ContainerLogin.StateCompleted
                && top() == Model.getInstance().getContainerContent());
        // Requests still queued on arrival have gone out before the test continues.
        settle();
    }

    protected boolean showsText(String value) {
        for (TextView view : views(TextView.class)) {
            // Substring match, so a view that shows more text around the value also counts.
            if (view.getText() != null && view.getText().toString().contains(value)) {
                return true;
            }
        }
        return false;
    }
}
