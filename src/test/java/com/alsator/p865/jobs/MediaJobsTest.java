/*
 * Robolectric tests drive the app's media, recommendation, map, location, phone, help and search
 * screens after signing in with loginToHome. The open helper finds a container by identifier
 * anywhere in the content tree and runs its select command, just as a tapped preview does. The
 * only helper scrolls the screen until the preview template bound to an identifier is laid out.
 * The texts and label helpers then read the TextViews inside it. Checks go through Robolectric
 * shadows (started intents, WebView HTML, video paths, requested permissions), and idle advances
 * the app between steps.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.controller.BaseHandler;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomPagingControl;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerHelpTemplate;
import com.alsator.p865.view.templates.ContainerPreviewGalleryTemplate;
import com.alsator.p865.view.templates.ContainerPreviewImageTemplate;
import com.alsator.p865.view.templates.ContainerPreviewLiveBannerTemplate;
import com.alsator.p865.view.templates.ContainerPreviewRecommendationsTemplate;
import com.alsator.p865.view.templates.ContainerPreviewVideoTemplate;
import com.alsator.p865.view.templates.ContainerSearchTemplate;
import com.content.ContentHandler;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaJobsTest extends AppTestBase {

    /** Job 18: the video plays inline, and its full-screen button hands the file to a player. */
    @Test
    public void watchesAVideoInlineAndFullScreen() {
        loginToHome("anna", "anna-pass");
        open("f-media");

        ContainerPreviewVideoTemplate preview = only(ContainerPreviewVideoTemplate.class, "video-1");
        VideoView video = views(preview, VideoView.class).get(0);
        // The inline player points at a local file whose name ends with this string. The
        // full-screen intent below must carry the same name in its content URI.
        assertTrue(shadowOf(video).getVideoPath().endsWith("8fe6fab3eb72455b62dd34e3b147450ef1b1ea4f"));

        // The preview's first CustomButton is the full-screen button. Clicking it should start
        // another app's activity, which is read back as the next started intent.
        views(preview, CustomButton.class).get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        // The file is shared through a content URI under the app's own ".provider" authority. The
        // read-grant flag checked after it lets the receiving player open a URI it has no other
        // access to.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(activity.getPackageName() + ".provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("8fe6fab3eb72455b62dd34e3b147450ef1b1ea4f"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Job 19: an image, a gallery paged with previous and next, and the rotating live banner. */
    @Test
    public void showsImagesGalleryAndLiveBanner() {
        loginToHome("anna", "anna-pass");
        open("f-media");

        ContainerPreviewImageTemplate image = only(ContainerPreviewImageTemplate.class, "image-1");
        Drawable picture = views(image, ImageView.class).get(0).getDrawable();
        // The check needs a decoded bitmap with a real width, so a drawable that is not a
        // BitmapDrawable, or an empty one, fails it.
        assertTrue(picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() > 0);

        ContainerPreviewGalleryTemplate gallery = only(ContainerPreviewGalleryTemplate.class, "gallery-1");
        List<CustomButton> arrows = views(gallery, CustomButton.class);
        assertTrue(texts(gallery).contains("Garden"));
        // Arrow 1 moves forward to the "Garden video" page and adds a VideoView. Arrow 0 moves
        // back to "Garden" and the VideoView is gone, so only the current page's media is built.
        arrows.get(1).performClick();
        assertTrue(texts(gallery).contains("Garden video"));
        assertEquals(1, views(gallery, VideoView.class).size());
        arrows.get(0).performClick();
        assertTrue(texts(gallery).contains("Garden"));
        assertEquals(0, views(gallery, VideoView.class).size());

        ContainerPreviewLiveBannerTemplate banner = only(ContainerPreviewLiveBannerTemplate.class, "banner-1");
        // Snapshot of the visible banner image tags. After 3000 ms of idling they must differ,
        // which shows the banner rotated within that time.
        List<Object> first = bannerTags(banner);
        idle(3000);
        assertFalse(first.equals(bannerTags(banner)));

        // a gallery without children shows no media
        top().getCommandBack().execute(null);
        // The back transition is given time to finish before the gallery's model is changed.
        idle(300);
        // The gallery container's children are emptied directly in the model. Reopening the folder
        // then builds the template from an empty list.
        gallery.getContainer().getChildren().clear();
        open("f-media");
        assertFalse(texts(only(ContainerPreviewGalleryTemplate.class, "gallery-1")).contains("Garden"));
    }

    /** Job 19: the recommendation tiles, the popular tab, and a tile opening its target. */
    @Test
    public void showsRecommendationTilesWithThePopularTab() {
        loginToHome("anna", "anna-pass");
        open("f-recommend");

        ContainerPreviewRecommendationsTemplate recs = only(ContainerPreviewRecommendationsTemplate.class, "recs");
        // The default tab shows "Getting started" and none of the session tiles.
        assertTrue(texts(recs).contains("Getting started"));
        assertFalse(texts(recs).contains("Opening keynote"));

        // label matches the whole text exactly and returns the first such TextView. Here the click
        // goes to the label view itself.
        label(recs, "Popular").performClick();
        idle(100);
        assertTrue(texts(recs).contains("Opening keynote"));
        assertTrue(texts(recs).contains("Closing panel"));
        assertFalse(texts(recs).contains("Getting started"));

        // "View all" opens a folder holding the tiles of the selected tab
        ((View) label(recs, text(R.string.RecommendationsViewAll)).getParent()).performClick();
        idle(300);
        // The folder holds just the Popular tab's two tiles, in this order.
        assertEquals(List.of("tile-1-id", "tile-3-id"), identifiers(waitForTop(ContainerFolder.class).getChildren()));
        top().getCommandBack().execute(null);
        idle(300);

        // The preview is looked up again after returning from the folder, so the clicks below land
        // on a view that is laid out now.
        recs = only(ContainerPreviewRecommendationsTemplate.class, "recs");
        ((View) label(recs, "Opening keynote").getParent()).performClick();
        idle(300);
        assertEquals("session-1", waitForTop(ContainerSession.class).getIdentifier());
    }

    /** Job 20: the floor plan with the pin at its PinCenter. */
    @Test
    public void showsTheVenueMapWithItsPin() {
        loginToHome("anna", "anna-pass");
        open("f-info");
        open("map-venue");
        assertEquals("map-venue", waitForTop(ContainerMap.class).getIdentifier());

        // The first WebView on screen renders the map. The shadow keeps the last HTML passed to
        // loadDataWithBaseURL.
        WebView web = views(WebView.class).get(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The map box must be 320x200 with the plan as its background. The pin check after it
        // expects left 120 - 32/4 = 112 and top 80 - 48/4 = 68.
        assertTrue(html.contains("width:320px; height:200px; background-image:url('f6fdaf1e9a1eaa28554c0e83579096d3d527d272')"));
        // pin 32x48 at (120,80): offset by a quarter of its size
        assertTrue(html.contains("<img src=\"8cbe9392ca4b0a0fef18c73957ec3cd508e453e2\" style=\"position:absolute; left:112px; top:68px\"/>"));

        // a language written with other digits, Persian here, keeps the sizes CSS numbers
        Locale locale = Locale.getDefault();
        // The default locale changes for the whole JVM. The finally block restores it so later
        // tests format numbers as before.
        Locale.setDefault(new Locale("fa"));
        try {
            // Leaving and reopening the map makes the HTML be built again while the Persian locale
            // is active.
            top().getCommandBack().execute(null);
            idle(300);
            open("map-venue");
        } finally {
            Locale.setDefault(locale);
        }
        // A fresh WebView lookup is needed because the map screen was built anew. The px values
        // must still use ASCII digits.
        html = shadowOf(views(WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("left:112px; top:68px"));
    }

    /** Jobs 21 and 22: the location opens the maps app; the phone number asks for CALL_PHONE, then calls. */
    @Test
    public void opensTheMapsAppAndCallsAfterThePermission() {
        loginToHome("anna", "anna-pass");
        open("f-info");
        // The top container is kept so the test can show that opening the location and dialing
        // both leave the app on the same screen.
        ContainerBase top = top();

        open("loc-venue");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates are written with six decimals each and joined by a comma in the query.
        assertEquals("http://maps.google.com/maps?q=52.373100,4.892200", maps.getDataString());
        assertEquals(top, top());

        open("phone-desk");
        // Before the grant, the only started activity is the system permission request; the null
        // check confirms no call intent follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, requested[0]);

        // The shadow application must hold the permission before the result arrives. The result is
        // then delivered by hand with request code 0, and the activity places the call in
        // response.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(0, requested, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // The scheme-specific part of a tel URI is the number itself, kept with its leading plus.
        assertEquals("+31201234567", call.getData().getSchemeSpecificPart());
        assertEquals(top, top());
    }

    /** Job 23: the help pages, one per child, with the page control. */
    @Test
    public void readsTheHelpPages() {
        loginToHome("anna", "anna-pass");
        // Help is not looked up in the content tree. A container with identifier "help" is created
        // and selected through the root content container's select command.
        ContainerBase help = BaseHandler.createContainerWithIdentifierAll("help");
        Model.getInstance().getContainerContent().getCommandSelect().execute(help);
        waitForTop(ContainerHelp.class);
        idle(300);

        ContainerHelpTemplate template = views(ContainerHelpTemplate.class).get(0);
        // The paging control must report exactly two pages.
        assertEquals(2, views(template, CustomPagingControl.class).get(0).getPagesCount());
        assertTrue(texts(template).contains("Your event app"));
        assertTrue(texts(template).contains("Stay in touch"));
    }

    /** Job 24: the search screen lists content, people, chats and posts, and records each term. */
    @Test
    public void searchesContentPeopleChatsAndPosts() {
        loginToHome("anna", "anna-pass");
        // The app is settled before search opens, so pending work from the sign-in has finished.
        settle();
        open("link-search");
        ContainerSearch search = waitForTop(ContainerSearch.class);
        idle(300);

        // The text field inside the first search template is the search input. It is focused
        // before typing, as a user would do.
        CustomTextField field = views(views(ContainerSearchTemplate.class).get(0), CustomTextField.class).get(0);
        field.requestFocus();
        field.setText("come");
        // 1500 ms gives the search time to run after the text changes, before the results are read
        // from the container's children.
        idle(1500);
        List<String> results = identifiers(search.getChildren());
        assertTrue(results.toString(), results.contains("f-info"));       // text-welcome
        assertTrue(results.toString(), results.contains("aab4f1f0-cf9e-4404-931a-981c5cdc70db")); // the feed post
        // The person shows up as a ContainerUser child whose identifier equals the chat partner's
        // identifier.
        assertTrue(results.toString(), search.getChildren().stream().anyMatch(c -> c instanceof ContainerUser
                && "2ae28e76-7562-49d6-8328-8508bddeb867".equals(c.getIdentifier()))); // chat with ben

        field.setText("Carter");
        idle(1500);
        assertTrue(identifiers(search.getChildren()).contains("2ae28e76-7562-49d6-8328-8508bddeb867"));
        assertTrue(showsText("Ben"));

        // Settling first means every recorded backend action is present before they are scanned.
        settle();
        List<String> terms = new ArrayList<String>();
        for (JsonObject action : backend.getActions()) {
            // Only actions whose Action field is 1007 count here, and their Data field carries the
            // term.
            if (action.get("Action").getAsInt() == 1007) {
                terms.add(action.get("Data").getAsString());
            }
        }
        // The list must be exact and in order, so each term is recorded once, in typing order.
        assertEquals(List.of("come", "Carter"), terms);

        // A term typed just before the app closes logs nothing afterwards.
        field.setText("Diaz");
        // No assertion follows. The idle only lets any search work still pending come due after
        // the activity is destroyed, and the test relies on that finishing without an exception.
        controller.pause().stop().destroy();
        controller = null;
        idle(1500);
    }

    // Helpers

    /** Selects the container with the identifier as a tapped preview does. */
    private void open(String identifier) {
        ContainerBase container = null;
        // The loop does not stop at the first match, so if identifiers repeat, the last container
        // in the tree's order is the one opened.
        for (ContainerBase c : ContentHandler.getAllContainerFromParent(Model.getInstance().getContainerContent(), ContainerBase.class)) {
            if (identifier.equals(c.getIdentifier())) {
                container = c;
            }
        }
        // The identifier is the failure message, so a missing container or one that cannot be
        // selected names itself.
        assertNotNull(identifier, container);
        assertTrue(identifier, container.getCommandSelect().canExecute(container));
        container.getCommandSelect().execute(container);
        idle(300);
    }

    /** The preview of the container, scrolling the screen down until it is laid out. */
    private <T extends View> T only(Class<T> cls, String identifier) {
        // The first ObservableScrollView in the hierarchy is taken to be the screen's scrolling
        // list.
        ObservableScrollView scroll = views(ObservableScrollView.class).get(0);
        // There are at most 20 tries, each scrolling by half the visible height. With an 800 px
        // view that is 400 px steps, reaching 8000 px down before the helper gives up.
        for (int i = 0; i < 20; i++) {
            for (T view : views(cls)) {
                // Every view found is cast to ContainerBaseTemplate, so cls must be a template
                // type.
                if (identifier.equals(((ContainerBaseTemplate) view).getContainer().getIdentifier())) {
                    return view;
                }
            }
            // Half-height steps overlap, so a preview lying across a page edge is still seen fully
            // in one of the positions.
            scroll.scrollBy(0, scroll.getHeight() / 2);
            idle(300);
        }
        throw new AssertionError("no " + cls.getSimpleName() + " for " + identifier);
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        for (TextView text : views(view, TextView.class)) {
            // String.valueOf turns a null text into the string "null" rather than failing.
            result.add(String.valueOf(text.getText()));
        }
        return result;
    }

    private static TextView label(View view, String text) {
        for (TextView label : views(view, TextView.class)) {
            // contentEquals compares against the label's CharSequence without converting it. The
            // first exact match in view order wins.
            if (text.contentEquals(label.getText())) {
                return label;
            }
        }
        throw new AssertionError("no label " + text);
    }

    /** The banner image shown on top: the visible image view's tag. */
    private static List<Object> bannerTags(View banner) {
        List<Object> tags = new ArrayList<Object>();
        for (ImageView image : views(banner, ImageView.class)) {
            // Hidden images and images without a tag are skipped, so the result describes only
            // what is on screen.
            if (image.getVisibility() == View.VISIBLE && image.getTag() != null) {
                tags.add(image.getTag());
            }
        }
        return tags;
    }
}
