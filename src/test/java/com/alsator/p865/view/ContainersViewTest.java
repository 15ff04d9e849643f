/*
 * Drives the app's MainView through model changes and checks the views that follow them. Pushing
 * and popping containers on the model's opened-containers stack swaps the single visible template
 * in ContainersView. Setting and clearing the model's dialog shows and hides the one template in
 * DialogView, and resizing MainView resizes both child views. Tests call startApp, change the
 * model, then call idle so the views can react before the assertions run. One test waits in real
 * time for two custom scroll views to become enabled again after an animated scroll.
 */
package com.alsator.p865.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.controller.BaseHandler;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.controls.ObservableScrollViewHorizontal;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerFolderTemplate;
import com.alsator.p865.view.templates.DialogPickerListTemplate;

import org.junit.Test;

import java.util.ArrayList;

/**
 * ContainersView follows the opened containers' stack; DialogView follows the model's dialog.
 */
public class ContainersViewTest extends AppTestBase {

    /**
     * Returns the first direct child of the first MainView that has the given class, and fails the
     * test if there is none. The tests use it to reach ContainersView and DialogView.
     */
    private <T extends View> T mainViewChild(Class<T> cls) {
        MainView mainView = views(MainView.class).get(0);
        for (int i = 0; i < mainView.getChildCount(); i++) {
            if (cls.isInstance(mainView.getChildAt(i))) {
                return cls.cast(mainView.getChildAt(i));
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * Returns the one template child whose visibility is VISIBLE, or null if there is none. A
     * second visible template fails the test, so only one template may be shown at a time.
     */
    private static ContainerBaseTemplate visibleTemplate(ContainersView view) {
        ContainerBaseTemplate result = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ContainerBaseTemplate && child.getVisibility() == View.VISIBLE) {
                assertNull("only one template is visible", result);
                result = (ContainerBaseTemplate) child;
            }
        }
        return result;
    }

    @Test
    public void showsPushedContainerAndGoesBackOnPop() {
        startApp();
        ContainersView containersView = mainViewChild(ContainersView.class);
        // Right after start, the visible template must show the container on top of the stack.
        assertSame(top(), visibleTemplate(containersView).getContainer());

        ContainerFolder folder = new ContainerFolder();
        // The folder is set up through BaseHandler before it goes on the stack, and idle(100) then
        // gives ContainersView time to build, load and show its template.
        BaseHandler.initializeContainerAll(folder);
        Model.getInstance().getOpenedContainers().push(folder);
        idle(100);

        ContainerBaseTemplate template = visibleTemplate(containersView);
        assertTrue(template instanceof ContainerFolderTemplate);
        assertSame(folder, template.getContainer());
        assertTrue(template.getIsLoaded());
        assertTrue(template.getIsVisible());

        Model.getInstance().getOpenedContainers().pop();
        idle(100);

        assertNotSame(folder, top());
        assertSame(top(), visibleTemplate(containersView).getContainer());
        // The popped container's template is taken out of the view and unloaded, not just hidden.
        assertEquals(-1, containersView.indexOfChild(template));
        assertFalse(template.getIsLoaded());
    }

    @Test
    public void followsTheMainViewsNewSize() {
        startApp();
        MainView mainView = views(MainView.class).get(0);
        CustomView.Rect frame = mainView.getFrame();
        // Shrinks the frame by 100 and writes it back through setFrame. There is no idle before
        // the asserts, so both children must take the new height at once.
        frame.height(frame.height() - 100);
        mainView.setFrame(frame);

        assertEquals(frame.height(), mainViewChild(ContainersView.class).getFrame().height());
        assertEquals(frame.height(), mainViewChild(DialogView.class).getFrame().height());
    }

    @Test
    public void animatedScrollToTheHeldPositionEnds() {
        startApp();
        ObservableScrollView scrollView = new ObservableScrollView(activity);
        ObservableScrollViewHorizontal scrollViewHorizontal = new ObservableScrollViewHorizontal(activity);
        // Both views scroll with animation to the position they already hold. The test passes only
        // once both report enabled, even though the target equals the current position.
        scrollView.scrollTo(0, 0, true);
        scrollViewHorizontal.scrollTo(0, 0, true);
        // the end poll measures real time
        waitUntil("the scroll views enabled again", () -> scrollView.isEnabled() && scrollViewHorizontal.isEnabled());
    }

    @Test
    public void showsAndClearsDialog() {
        startApp();
        DialogView dialogView = mainViewChild(DialogView.class);
        assertEquals(View.GONE, dialogView.getVisibility());

        ArrayList<DialogPickerListItem> items = new ArrayList<DialogPickerListItem>();
        items.add(new DialogPickerListItem("One", 1));
        DialogPickerList dialog = new DialogPickerList(items, null);
        BaseHandler.initializeContainerAll(dialog);
        // Setting the model's dialog must make DialogView visible, holding exactly one child: a
        // loaded, visible template for this dialog.
        Model.getInstance().setDialog(dialog);
        idle(100);

        assertEquals(View.VISIBLE, dialogView.getVisibility());
        assertEquals(1, dialogView.getChildCount());
        assertTrue(dialogView.getChildAt(0) instanceof DialogPickerListTemplate);
        DialogPickerListTemplate template = (DialogPickerListTemplate) dialogView.getChildAt(0);
        assertSame(dialog, template.getContainer());
        assertTrue(template.getIsVisible());

        // Clearing the dialog with null hides the view, removes the template and unloads it.
        Model.getInstance().setDialog(null);
        idle(100);

        assertEquals(View.GONE, dialogView.getVisibility());
        assertEquals(0, dialogView.getChildCount());
        assertFalse(template.getIsLoaded());
    }
}
