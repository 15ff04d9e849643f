/*
 * Robolectric tests that log in as a seeded user and drive the feed, compose, edit, comment and
 * attendee directory screens through their commands and views, then check both what is shown and
 * what the backend stored. Each test starts with loginToHome and reaches screens through the top
 * container's commands. Because the app finishes its work asynchronously, the tests wait with
 * waitForTop, waitUntil or idle before asserting. The helpers openFeed, tap and backendMessage
 * read the live view tree and the backend's message list at the moment they are called.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerComments;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMessageEdit;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.content.ContentContainer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FeedJobsTest extends AppTestBase {
    /**
     * Identifier of the post the backend holds before a test runs; it leads the feed, and the edit
     * and comment tests act on it.
     */
    private static final String SeededPost = "aab4f1f0-cf9e-4404-931a-981c5cdc70db";

    /**
     * Selects the "link-feed" content from the current top container and waits until a timeline is
     * on top. The half-second idle lets its children lay out before callers read views or text.
     */
    private ContainerTimeline openFeed() {
        top().getCommandSelect().execute(content(ContainerLink.class, "link-feed"));
        ContainerTimeline feed = waitForTop(ContainerTimeline.class);
        idle(500);
        return feed;
    }

    /** Taps the control (a social-bar or edit button) that carries the label. */
    private void tap(String label) {
        // Text views are scanned in order and the first whose text equals the label is used, so
        // with several matching posts only the first control found is tapped.
        for (TextView view : views(TextView.class)) {
            if (label.contentEquals(view.getText())) {
                View target = view;
                // The label's own view often has no click listener, so the loop climbs through
                // parents until one has a listener. It ends with null when a parent is not a View,
                // and the assertion below turns that into a failure.
                while (target != null && !target.hasOnClickListeners()) {
                    target = target.getParent() instanceof View ? (View) target.getParent() : null;
                }
                assertNotNull("no control for " + label, target);
                target.performClick();
                idle(100);
                return;
            }
        }
        // Reached only when no text view carries the label, as opposed to a label that has no
        // clickable ancestor.
        throw new AssertionError("no label " + label);
    }

    /**
     * Finds a stored message by its "Identifier" field with a linear scan, and returns null when
     * none matches; callers then read fields such as Text or IsDeleted from it.
     */
    private JsonObject backendMessage(String identifier) {
        for (JsonObject message : backend.getMessages()) {
            if (identifier.equals(message.get("Identifier").getAsString())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void readsTheFeedNewestFirst() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerTimeline feed = openFeed();
        // the seeded post (January 2025) before the content entries of June 2024
        assertEquals(List.of(SeededPost, "tl-2", "tl-1"), identifiers(feed.getChildren()));
        assertTrue(feed.getChildren().get(0) instanceof ContainerMessage);
        assertTrue(showsText("Welcome to the Demo Expo! Doors open at 9."));
        assertTrue(showsText("Anna Berger"));

        // ben posts while the feed is open: the next sync shows the post on top
        backend.postMessage(2, null, "Free coffee at booth 12");
        // Sleeps past the current second before the pause/resume that starts the next sync; the
        // comment test relies on the same second-grained visibility. The wait for four children
        // covers the three entries above plus ben's new post.
        Thread.sleep(1100);
        controller.pause();
        controller.resume();
        waitUntil("the new post", () -> feed.getChildren().size() == 4);
        idle(500);
        assertTrue(showsText("Free coffee at booth 12"));
    }

    @Test
    public void postsTextAndAGalleryPhotoToTheFeed() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerTimeline feed = openFeed();
        click(R.string.TimelinePost);
        ContainerMessages compose = waitForTop(ContainerMessages.class);

        type(R.string.MessagesYourMessage, "Booth 12 is open");
        // the photo button sits beside the send button and offers Capture/Gallery
        CustomButton send = button(R.string.MessagesPost);
        ViewGroup bar = (ViewGroup) send.getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof CustomButton && bar.getChildAt(i) != send) {
                bar.getChildAt(i).performClick();
            }
        }
        idle(100);
        assertNotNull(button(R.string.MessagesPhotoCapture));
        click(R.string.MessagesPhotoGallery);

        // The gallery choice starts an activity for result. The test answers it with a temporary
        // copy of a bundled asset as the picked Uri, and compose.getImage becoming non-null shows
        // that the result was taken up.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        File picked = File.createTempFile("picked", ".png");
        Files.copy(new File("src/main/assets/8273f47e9b40e77c0f8df053466c30e508535485").toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(100);
        assertNotNull(compose.getImage());

        click(R.string.MessagesPost);
        // Four children means the three seeded entries plus the new post. Being newest, the post
        // sits at index 0, and its identifier is used to find the stored message.
        waitUntil("the feed back on top with the post", () -> top() == feed && feed.getChildren().size() == 4);
        String identifier = feed.getChildren().get(0).getIdentifier();
        JsonObject stored = backendMessage(identifier);
        assertEquals("Booth 12 is open", stored.get("Text").getAsString());
        assertEquals(3, stored.get("ReceiverRoleId").getAsInt());
        // The resource hash must name a resource the backend holds, which shows the photo was
        // uploaded along with the text.
        assertTrue(backend.hasResource(stored.getAsJsonObject("Resource").get("Hash").getAsString()));
        idle(500);
        assertTrue(showsText("Booth 12 is open"));
    }

    @Test
    public void editsAndDeletesOwnPost() {
        loginToHome("anna", "anna-pass");
        ContainerTimeline feed = openFeed();

        // The first edit control in the feed belongs to the seeded post, as the identifier check
        // on the edit screen confirms.
        tap(text(R.string.TimelineButtonEdit));
        ContainerMessageEdit edit = waitForTop(ContainerMessageEdit.class);
        assertEquals(SeededPost, edit.getIdentifier());
        CustomTextField field = views(CustomTextField.class).get(0);
        field.requestFocus();
        field.setText("Doors open at 8.");
        idle(100);
        click(R.string.MessageEditButtonSave);
        // Saving completes asynchronously, so the test waits on the backend's stored Text before
        // checking that the feed is back and shows the new wording.
        waitUntil("the edit at the backend", () -> "Doors open at 8.".equals(backendMessage(SeededPost).get("Text").getAsString()));
        waitForTop(ContainerTimeline.class);
        idle(500);
        assertTrue(showsText("Doors open at 8."));

        tap(text(R.string.TimelineButtonEdit));
        waitForTop(ContainerMessageEdit.class);
        click(R.string.MessageEditButtonDelete);
        // A deleted message stays in the backend's list with IsDeleted set, while the feed drops
        // it and keeps only the two content entries.
        waitUntil("the delete at the backend", () -> backendMessage(SeededPost).get("IsDeleted").getAsBoolean());
        ContainerTimeline shown = waitForTop(ContainerTimeline.class);
        waitUntil("the post gone from the feed", () -> identifiers(shown.getChildren()).equals(List.of("tl-2", "tl-1")));
    }

    @Test
    public void commentsOnAPost() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerTimeline feed = openFeed();
        ContainerMessage post = (ContainerMessage) feed.getChildren().get(0);
        assertEquals(0, post.getCommentsCount());

        // With no comments, the social bar shows the zero-count label, which is what tap searches
        // for; tapping it opens the comment list whose target is the seeded post.
        tap(text(R.string.SocialCommentZero));
        ContainerComments comments = waitForTop(ContainerComments.class);
        assertEquals(SeededPost, comments.getTargetIdentifier());
        type(R.string.MessagesYourMessage, "See you there");
        click(R.string.MessagesPost);
        waitUntil("the comment in the list", () -> comments.getChildren().size() == 1);
        idle(500);
        assertTrue(showsText("See you there"));
        boolean stored = false;
        // A comment is stored as a message whose Receiver is the post's identifier. The OR over
        // every message lets any one match pass.
        for (JsonObject message : backend.getMessages()) {
            stored |= message.has("Receiver") && SeededPost.equals(message.get("Receiver").getAsString())
                    && "See you there".equals(message.get("Text").getAsString());
        }
        assertTrue(stored);

        // counts take messages visible before the current second, as a reader coming back later sees them
        Thread.sleep(1100);
        // Going back reloads the feed. After the one-second sleep the comment is counted, so the
        // post reports 1 and the singular label appears.
        comments.getCommandBack().execute(null);
        waitForTop(ContainerTimeline.class);
        idle(500);
        assertEquals(1, ((ContainerMessage) feed.getChildren().get(0)).getCommentsCount());
        assertTrue(showsText(text(R.string.SocialCommentSingular)));
    }

    @Test
    public void browsesAndSearchesTheAttendeeDirectory() {
        loginToHome("anna", "anna-pass");
        // the directory takes the title of the project's users container
        top().getCommandSelect().execute(ContainerUsers.class);
        ContainerUsers users = waitForTop(ContainerUsers.class);
        idle(500);
        assertEquals("Attendees", users.getTitle());
        List<String> names = new ArrayList<String>();
        for (ContentContainer child : users.getChildren()) {
            names.add(((ContainerUser) child).getTitle());
        }
        // confirmed members of the project (not carl), sorted by last name, the own entry as profile
        assertFalse(names.contains("Carl Dorn"));
        // Anna's own entry heads the list as a ContainerProfile, and Dora follows Ben, in
        // last-name order.
        assertEquals(0, names.indexOf("Anna Berger"));
        assertTrue(names.indexOf("Ben Carter") > 0 && names.indexOf("Dora Diaz") > names.indexOf("Ben Carter"));
        assertTrue(users.getChildren().get(0) instanceof ContainerProfile);
        assertTrue(showsText("Ben Carter"));

        // The term "ben" narrows the list to two children, with Ben Carter first, and Dora is no
        // longer shown.
        users.setSearchTerm("ben");
        idle(100);
        assertEquals(2, users.getChildren().size());
        assertEquals("Ben Carter", ((ContainerUser) users.getChildren().get(0)).getTitle());
        idle(500);
        assertFalse(showsText("Dora Diaz"));
        // the search is logged once the term rests for a second
        idle(1000);
        waitUntil("the search logged", () -> {
            for (JsonObject action : backend.getActions()) {
                if (action.get("Action").getAsInt() == 1008 && "ben".equals(action.get("Data").getAsString())) {
                    return true;
                }
            }
            return false;
        });

        // The app closing just after a search is typed and it resumes runs nothing of it afterwards.
        users.setSearchTerm("dora");
        controller.pause().resume().pause().stop().destroy();
        controller = null;
        idle(1500);
    }
}
