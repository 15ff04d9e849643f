/*
 * Robolectric tests cover messaging: another user's profile and photo, one-to-one and concierge
 * chats, the inbox, the in-app notification list and tapped push notifications. Local helpers find
 * tab-bar buttons by title and read BadgeView counts. A preview helper scrolls the top screen's
 * list until it finds a preview whose container matches a predicate built by user, text or
 * identifier. The fake backend posts messages and notifications and records what the app sent.
 * switchAwayAndBack pauses and resumes the activity, after which the tests wait for the new
 * backend data to appear.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Notifications;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerNotifications;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomImageView;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.content.ContentContainer;
import com.content.ContentHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class MessagingJobsTest extends AppTestBase {
    /**
     * These identifiers, the photo file name and the notification identifier must match the
     * entries the fake backend serves.
     */
    private static final String Anna = "52226877-858f-47c2-a58e-78e3d6296804";
    private static final String Ben = "2ae28e76-7562-49d6-8328-8508bddeb867";
    private static final String BenMessage = "ee26aa2b-cad8-4e00-b198-ce0f69654605";
    private static final String Dora = "9d1c3b52-6a0e-4f7d-8c21-5b3e9f0a7d64";
    private static final String BenPhoto = "236218b652e7ff1656663e4742988bdf0d0b7163";
    private static final String ProgrammeNotification = "e86e5493-2c62-40d2-9614-93f0bdf88bc6";

    private ContainerLink link(String identifier) {
        // The whole content tree is searched, and the first ContainerLink with the identifier is
        // returned.
        for (ContainerLink link : ContentHandler.getAllContainerFromParent(Model.getInstance().getContainerContent(), ContainerLink.class)) {
            if (identifier.equals(link.getIdentifier())) {
                return link;
            }
        }
        throw new AssertionError("no link " + identifier);
    }

    /** The tab-bar button with the title. */
    private View tab(String title) {
        for (TextView label : views(TextView.class)) {
            // Requiring a click listener on the label's parent tells a tab button apart from other
            // views that show the same text.
            if (title.contentEquals(label.getText()) && ((View) label.getParent()).hasOnClickListeners()) {
                return (View) label.getParent();
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private ContainerInbox openInbox() {
        tap(tab("Inbox"));
        return screen(ContainerInbox.class);
    }

    /** Waits for the container on top and lets its screen be built. */
    private <T extends ContainerBase> T screen(Class<T> cls) {
        // waitForTop only ensures the container is on top. The extra idle lets its screen be built
        // before views are read.
        T container = waitForTop(cls);
        idle(300);
        return container;
    }

    /** The bell of the navigation bar on top. */
    private View bell() {
        try {
            // The bell is read from a field declared on ContainerBaseTemplate, taken from the
            // template on top. setAccessible lets the field be read whatever its access modifier,
            // and reflection failures become test failures.
            java.lang.reflect.Field field = ContainerBaseTemplate.class.getDeclaredField("_barNavigationButtonNotifications");
            field.setAccessible(true);
            View bell = (View) field.get(template());
            assertNotNull("no bell", bell);
            return bell;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The count a shown badge among the direct children of the group displays, or null. */
    private static String badge(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only direct children are checked. isShown also requires every ancestor to be
            // visible, so a hidden badge is treated as absent.
            if (child instanceof BadgeView && child.isShown()) {
                return badgeText((BadgeView) child);
            }
        }
        return null;
    }

    /** The count a shown badge anywhere inside the view displays, or null. */
    private static String badgeInside(View view) {
        // Unlike badge, this searches the whole subtree and returns the first shown BadgeView's
        // text.
        for (BadgeView badge : views(view, BadgeView.class)) {
            if (badge.isShown()) {
                return badgeText(badge);
            }
        }
        return null;
    }

    private static String badgeText(BadgeView badge) {
        // The count is the text of the badge's first TextView child. A badge without one gives
        // null.
        for (int i = 0; i < badge.getChildCount(); i++) {
            if (badge.getChildAt(i) instanceof TextView) {
                return ((TextView) badge.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    /** The preview of the child in the list on top, scrolling the list from its start as a user does. */
    private ContainerPreviewBaseTemplate preview(Predicate<ContainerBase> which) {
        ObservableScrollView scroll = null;
        ContainerBaseTemplate template = template();
        // The template on top must have an ObservableScrollView as a direct child. If there are
        // several, the last one is used.
        for (int i = 0; i < template.getChildCount(); i++) {
            if (template.getChildAt(i) instanceof ObservableScrollView) {
                scroll = (ObservableScrollView) template.getChildAt(i);
            }
        }
        // scrollTo positions are absolute, starting at the top. With 2000 px of content and an 800
        // px view, y takes the values 0, 400, 800, 1200, 1600 and 2000.
        for (int y = 0; y <= scroll.getChildAt(0).getHeight(); y += scroll.getHeight() / 2) {
            scroll.scrollTo(0, y);
            idle(100);
            // Every preview laid out at the current position is tested, and the first whose
            // container matches is returned.
            for (ContainerPreviewBaseTemplate preview : views(ContainerPreviewBaseTemplate.class)) {
                if (which.test(preview.getContainer())) {
                    return preview;
                }
            }
        }
        throw new AssertionError("no such preview on " + top());
    }

    private static Predicate<ContainerBase> user(int userId) {
        return container -> container instanceof ContainerUser && ((ContainerUser) container).getUserId() == userId;
    }

    private static Predicate<ContainerBase> text(String text) {
        // The match requires a ContainerMessage whose text equals the given string exactly.
        return container -> container instanceof ContainerMessage && text.equals(((ContainerMessage) container).getMessage().getText());
    }

    private static Predicate<ContainerBase> identifier(String identifier) {
        return container -> identifier.equals(container.getIdentifier());
    }

    private void tap(View view) {
        view.performClick();
        idle(300);
    }

    private static List<String> texts(ContainerBase folder) {
        List<String> texts = new ArrayList<String>();
        // Only message children are collected, in list order; other child types are skipped.
        for (ContentContainer child : folder.getChildren()) {
            if (child instanceof ContainerMessage) {
                texts.add(((ContainerMessage) child).getMessage().getText());
            }
        }
        return texts;
    }

    private static List<Integer> userIds(ContainerBase folder) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ContentContainer child : folder.getChildren()) {
            // Every child is cast to ContainerUser, so the folder must hold users only.
            ids.add(((ContainerUser) child).getUserId());
        }
        return ids;
    }

    private JsonObject lastBackendMessage() {
        // The backend must have recorded at least one message, and the newest is the last one.
        List<JsonObject> messages = backend.getMessages();
        return messages.get(messages.size() - 1);
    }

    /** The app goes to the background and comes back, as after switching apps. */
    private void switchAwayAndBack() {
        controller.pause();
        controller.resume();
        idle(300);
    }

    @Test
    public void showsAnotherUsersProfileWithTheirPhoto() throws Exception {
        loginToHome("anna", "anna-pass");
        openInbox();
        // Ben has user id 2. His preview in the inbox opens the chat with him.
        tap(preview(user(2)));
        screen(ContainerChat.class);

        // the sender of a message in the chat
        tap(preview(identifier(BenMessage)));
        // Tapping a message in the chat opens its sender's profile as a ContainerUser.
        ContainerUser ben = screen(ContainerUser.class);
        assertEquals(2, ben.getUserId());
        assertTrue(showsText("Ben Carter"));
        assertTrue(showsText("Sales"));
        assertTrue(showsText("Carter Tools"));
        assertTrue(showsText("ben@example.com"));
        assertTrue(showsText("Exhibiting"));
        // The profile of another user offers a chat button.
        assertTrue(button(R.string.UserChat).isShown());

        // the photo, downloaded from the backend, in the header
        File photo = new File(Globals.directoryFiles(), BenPhoto);
        // The photo is downloaded in the background, so the test waits until its file exists in
        // the app's files directory.
        waitUntil("ben's photo", photo::exists);
        // The saved file must be byte-for-byte the test resource of the same name.
        assertArrayEquals(getClass().getClassLoader().getResourceAsStream("resources/" + BenPhoto).readAllBytes(), Files.readAllBytes(photo.toPath()));
        idle(300);
        // Once the photo is shown, the header's centre pixel must have the colour being checked.
        assertEquals(Color.rgb(40, 120, 200), photoColor(ben));
    }

    /** The colour in the middle of the photo the user's header shows. */
    private int photoColor(ContainerUser user) {
        for (UserHeaderView header : views(UserHeaderView.class)) {
            // The header is matched by the very same ContainerUser instance, not by an equal one.
            if (header.getUser() == user) {
                for (CustomImageView image : views(header, CustomImageView.class)) {
                    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    // The sampled pixel is the bitmap's centre: a 200x100 bitmap gives (100, 50).
                    // The drawable must be a BitmapDrawable for the cast above it.
                    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                }
            }
        }
        throw new AssertionError("no header of " + user.getTitle());
    }

    @Test
    public void chatsWithAnotherUserAndTheConcierge() throws Exception {
        loginToHome("anna", "anna-pass");
        openInbox();
        tap(preview(user(2)));
        ContainerChat chat = screen(ContainerChat.class);
        // The chat's target is Ben's identifier string, while messages below refer to him by id 2.
        assertEquals(Ben, chat.getTargetIdentifier());
        // Before anything is sent, the chat holds only the one message from the fixture.
        assertEquals(List.of("Hi Anna, come by booth 12 tomorrow?"), texts(chat));

        type(R.string.MessagesYourMessage, "See you at booth 12!");
        click(R.string.MessagesPost);
        waitUntil("the message in the chat", () -> texts(chat).contains("See you at booth 12!"));
        // The backend receives the text with Sender as the number 1 and Receiver as Ben's
        // identifier string.
        JsonObject sent = lastBackendMessage();
        assertEquals("See you at booth 12!", sent.get("Text").getAsString());
        assertEquals(1, sent.get("Sender").getAsInt());
        assertEquals(Ben, sent.get("Receiver").getAsString());
        // ben answers while the chat is open
        backend.postMessage(2, Anna, "Which time suits you?");
        // A whole second has to pass before the app lists the new message, as the comment further
        // down explains.
        Thread.sleep(1100);
        switchAwayAndBack();
        // The answer must reach the chat object that is still open, without reopening it.
        waitUntil("the answer in the open chat", () -> texts(chat).contains("Which time suits you?"));

        // ben answers while anna is on the home screen with the app in the background
        chat.getCommandHome().execute(null);
        // Going home first means the next answer arrives while no chat is open.
        idle(300);
        backend.postMessage(2, Anna, "Great, see you at 10!");
        // the app lists a message from the second after it was sent
        Thread.sleep(1100);
        switchAwayAndBack();
        // The unread count is read from the container on top, which is now the home screen.
        waitUntil("the answer", () -> top().getMessagesUnread() == 1);
        // The badge is a sibling of the tab button, so it is searched among the children of the
        // tab's parent.
        assertEquals("1", badge((ViewGroup) tab("Inbox").getParent()));
        openInbox();
        assertEquals("1", badgeInside(preview(user(2))));
        tap(preview(user(2)));
        ContainerChat again = screen(ContainerChat.class);
        // Reopening shows all four messages in send order, with Anna's reply between Ben's
        // messages.
        assertEquals(List.of("Hi Anna, come by booth 12 tomorrow?", "See you at booth 12!", "Which time suits you?", "Great, see you at 10!"), texts(again));
        // Opening the conversation resets its unread count to zero.
        assertEquals(0, again.getMessagesUnread());

        // the concierge
        again.getCommandHome().execute(null);
        idle(300);
        // The concierge link is selected through the top container's select command with the link
        // as its parameter.
        top().getCommandSelect().execute(link("link-concierge"));
        ContainerUser concierge = screen(ContainerUser.class);
        assertEquals("concierge", concierge.getIdentifier());
        click(R.string.UserChat);
        // The concierge chat targets the plain identifier "concierge" instead of a user UUID.
        assertEquals("concierge", screen(ContainerChat.class).getTargetIdentifier());
    }

    @Test
    public void listsConversationsAndStartsANewChat() throws Exception {
        loginToHome("anna", "anna-pass");
        // One message is already unread in the fixture data, so the Inbox badge shows 1 right
        // after sign-in.
        assertEquals("1", badge((ViewGroup) tab("Inbox").getParent()));
        ContainerInbox inbox = openInbox();
        // the concierge, then the conversation with ben and its unread message
        assertEquals(List.of(5, 2), userIds(inbox));
        // Ben's entry is a ContainerChatUser, which userIds still reads as a ContainerUser.
        assertTrue(inbox.getChildren().get(1) instanceof ContainerChatUser);
        assertEquals("1", badgeInside(preview(user(2))));

        click(R.string.InboxNewChat);
        ContainerUsers users = screen(ContainerUsers.class);
        // The users list opened from the inbox is flagged as being for starting a new chat.
        assertTrue(users.isForNewChat());
        assertEquals(List.of(1, 2, 5, 4, 6, 7), userIds(users));
        // User 4 is Dora, whose identifier is checked as the chat target below.
        tap(preview(user(4)));
        screen(ContainerUser.class);
        click(R.string.UserChat);
        ContainerChat chat = screen(ContainerChat.class);
        assertEquals(Dora, chat.getTargetIdentifier());
        type(R.string.MessagesYourMessage, "Hello Dora");
        click(R.string.MessagesPost);
        waitUntil("the message in the chat", () -> texts(chat).contains("Hello Dora"));
        // The backend records the new message as addressed to Dora.
        assertEquals(Dora, lastBackendMessage().get("Receiver").getAsString());

        // a message is listed from the second after it was sent; the newest conversation comes first
        Thread.sleep(1100);
        chat.getCommandInbox().execute(null);
        // After the concierge, Dora's new conversation now sits ahead of Ben's.
        assertEquals(List.of(5, 4, 2), userIds(screen(ContainerInbox.class)));
    }

    @Test
    public void readsNotificationsAndFollowsThem() {
        loginToHome("anna", "anna-pass");
        // two more notifications arrive while the app is in the background
        JsonObject session = new JsonObject();
        // The payload maps the key "2" to a session identifier. It has the same form as the push
        // data in the last test, and tapping this notification below opens that session.
        session.addProperty("2", "session-1");
        backend.addNotification(7, "Session one starts soon", session, 60);
        // This payload names Ben as sender with senderRoleId 0. Tapping it opens the chat with
        // him.
        JsonObject sender = JsonParser.parseString("{\"sender\": \"" + Ben + "\", \"senderRoleId\": 0}").getAsJsonObject();
        backend.addNotification(7, "Ben wrote to you", sender, 30);
        switchAwayAndBack();
        // The two added notifications plus one from the fixture make three unread.
        waitUntil("three unread notifications", () -> top().getNotificationsUnread() == 3);
        // The notification count badge is a direct child of the template on top.
        assertEquals("3", badge(template()));

        tap(bell());
        ContainerNotifications notifications = screen(ContainerNotifications.class);
        // The two new notifications are listed ahead of the fixture's one, in this order.
        assertEquals(List.of("Ben wrote to you", "Session one starts soon", "The programme for day one is online."), texts(notifications));

        // The fixture's programme notification opens a website container at the given path.
        tap(preview(identifier(ProgrammeNotification)));
        ContainerWebsite website = screen(ContainerWebsite.class);
        assertEquals("https://example.org/programme", website.getPath());
        website.getCommandBack().execute(null);
        idle(300);

        // Each notification is tapped in turn, going back each time, so that all three get opened.
        tap(preview(text("Session one starts soon")));
        assertEquals("session-1", screen(ContainerSession.class).getIdentifier());
        top().getCommandBack().execute(null);
        idle(300);

        tap(preview(text("Ben wrote to you")));
        assertEquals(Ben, screen(ContainerChat.class).getTargetIdentifier());

        // all read now
        top().getCommandHome().execute(null);
        idle(300);
        // After all three were opened, nothing is unread and the home screen shows no badge.
        assertEquals(0, top().getNotificationsUnread());
        assertNull(badge(template()));
    }

    @Test
    public void opensThePayloadOfATappedPushNotification() {
        loginToHome("anna", "anna-pass");
        Map<String, String> push = new LinkedHashMap<String, String>();
        push.put(Notifications.KeyTitle, "Ben Carter");
        push.put(Notifications.KeyText, "Hi Anna, come by booth 12 tomorrow?");
        // The data key carries the same sender payload as the in-app notification for Ben.
        push.put(Globals.notificationDataKey(), "{\"sender\": \"" + Ben + "\", \"senderRoleId\": 0}");
        Notifications.createNotification(activity, push);
        // a later notification names a session
        Map<String, String> later = new LinkedHashMap<String, String>();
        // This notification has no title key and carries a session payload instead.
        later.put(Notifications.KeyText, "The workshop starts soon");
        later.put(Globals.notificationDataKey(), "{\"2\": \"session-2\"}");
        Notifications.createNotification(activity, later);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Both pushes were posted to the NotificationManager, and the first keeps its title.
        assertEquals(2, posted.size());
        assertEquals("Ben Carter", shadowOf(posted.get(0)).getContentTitle().toString());
        // The shadow of the first notification's content PendingIntent gives the intent a tap
        // would deliver.
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();

        // the app is in the background when the notification is tapped
        controller.pause();
        // The intent arrives as a new intent while the activity is paused. Resuming then lets the
        // app act on it.
        controller.newIntent(tapped);
        controller.resume();
        idle(300);
        ContainerChat chat = screen(ContainerChat.class);
        assertEquals(Ben, chat.getTargetIdentifier());
        // After the chat opens, the shared preferences no longer hold a payload under the
        // notification data key.
        assertFalse(activity.getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE).contains(Globals.notificationDataKey()));
    }
}
