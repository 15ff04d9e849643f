/*
 * Robolectric tests of the content a logged-in user browses: package updates on resume, the home
 * list, tab bar and menu, links, the session programme with speakers, the dashboard, in-app
 * websites and PDF hand-off. Views are located through their preview templates by container
 * identifier. Private layout state is read by reflection from the template and header classes.
 * Results are checked against the Model, the stub backend, files on disk and the intents
 * Robolectric records. Several steps rely on navigation running to completion, so most taps are
 * followed by idle before the next lookup.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSessionFolder;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SessionsHeader;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ContentJobsTest extends AppTestBase {

    /**
     * Returns the first preview whose container identifier equals the argument. Calling equals on
     * the argument means a container with a null identifier is skipped rather than throwing.
     */
    private ContainerPreviewBaseTemplate preview(String identifier) {
        for (ContainerPreviewBaseTemplate preview : views(ContainerPreviewBaseTemplate.class)) {
            if (identifier.equals(preview.getContainer().getIdentifier())) {
                return preview;
            }
        }
        throw new AssertionError("no preview of " + identifier);
    }

    /** Taps the preview of the child with the identifier in the screen on top. */
    private void tapPreview(String identifier) {
        preview(identifier).performClick();
        // Waits after the tap so the opened screen is on top before the caller checks it.
        idle(300);
    }

    /** The bitmap an image view in the group shows, if any. */
    private static Bitmap shownBitmap(ViewGroup group) {
        // Depth-first search in child order. The first ImageView holding a non-null bitmap wins; a
        // nested group found to contain one is searched a second time to return it.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap() != null) {
                return ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            }
            if (child instanceof ViewGroup && shownBitmap((ViewGroup) child) != null) {
                return shownBitmap((ViewGroup) child);
            }
        }
        return null;
    }

    /**
     * Container identifiers of every preview on screen, in the order views returns them, so tests
     * can compare lists exactly.
     */
    private List<String> previews() {
        List<String> identifiers = new ArrayList<String>();
        for (ContainerPreviewBaseTemplate preview : views(ContainerPreviewBaseTemplate.class)) {
            identifiers.add(preview.getContainer().getIdentifier());
        }
        return identifiers;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Class<?> cls = object.getClass();
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Lowercase hex SHA-1 of the bytes, two digits per byte. For example byte 10 gives "0a" and
     * byte -1 gives "ff", because %x prints a negative byte as its unsigned value. The result is
     * always 40 characters.
     */
    private static String sha1(byte[] data) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }

    @Test
    public void resumeDownloadsANewerPackageAndItsMissingResources() throws Exception {
        loginToHome("anna", "anna-pass");
        // After login the project's timestamp equals the package revision the backend serves for
        // project 7.
        assertEquals(backend.getPackageRevision(7), Model.getInstance().getProject().getTimestamp());

        // A new package: one more image whose preview file only the server holds
        File directory = Files.createTempDirectory("package").toFile();
        // The PNG is written under its own SHA-1, so the file name in the package matches the hash
        // its resource entry names.
        BufferedImage picture = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(7, 7, 0xff8800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        String hash = sha1(png.toByteArray());
        Files.write(new File(directory, hash).toPath(), png.toByteArray());
        for (String name : new String[] {"system.xml", "project.xml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(directory, name).toPath());
        }
        String data = new String(Files.readAllBytes(new File("src/main/assets/data.xml").toPath()), StandardCharsets.UTF_8);
        // Inserts an image container and an IPadHome container before the info folder. Of the
        // image's three resources, only the preview file is written to the package directory.
        data = data.replace("<Container type=\"Folder\" identifier=\"f-info\"",
                "<Container type=\"Image\" identifier=\"image-new\" title=\"New hall\">"
                        + "<Resource name=\"FileHash\" hash=\"602405ff3fb32308dd13ef29006271e21a730293\" extension=\"png\" size=\"590\" pixelWidth=\"320\" pixelHeight=\"200\">602405ff3fb32308dd13ef29006271e21a730293.png</Resource>"
                        + "<Resource name=\"PreviewFileHash\" hash=\"" + hash + "\" extension=\"png\" size=\"" + png.size() + "\" pixelWidth=\"160\" pixelHeight=\"100\">" + hash + ".png</Resource>"
                        + "<Resource name=\"TextFileHash\" hash=\"absent\" extension=\"txt\" size=\"9\">absent.txt</Resource>"
                        + "</Container>\n<Container type=\"IPadHome\" identifier=\"ipad-home\"><Property name=\"Categories\">none</Property></Container>\n<Container type=\"Folder\" identifier=\"f-info\"");
        Files.write(new File(directory, "data.xml").toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The model keeps the old content until the app checks again, so the new image is not yet
        // known.
        int revision = backend.replacePackage(7, directory);
        assertNull(content(ContainerImage.class, "image-new"));

        // Pausing and resuming triggers the update check that downloads the newer package and then
        // its missing preview file.
        controller.pause();
        controller.resume();
        waitUntil("the new package", () -> Model.getInstance().getProject().getTimestamp() == revision);
        assertNotNull(content(ContainerImage.class, "image-new"));
        File file = new File(Globals.directoryFiles(), hash);
        waitUntil("the missing preview", file::exists);
        idle(300);
        assertTrue(previews().toString(), previews().contains("image-new"));
        assertNotNull(shownBitmap(preview("image-new")));
        // A file the server does not hold stays missing, so a later update asks for it again.
        settle();
        // Exactly one of the new image's resources is still recorded as missing.
        assertEquals(1, Model.getInstance().getProject().getMissingResources().size());

        // A package whose project holds no language container loads too.
        Files.write(new File(directory, "data.xml").toPath(), "<Containers><Container type=\"Folder\" identifier=\"f-x\"/></Containers>".getBytes(StandardCharsets.UTF_8));
        // The bare package holds only one folder, and loading it must still update the timestamp.
        int bare = backend.replacePackage(7, directory);
        controller.pause();
        controller.resume();
        waitUntil("the bare package", () -> Model.getInstance().getProject().getTimestamp() == bare);
        idle(300);
    }

    @Test
    public void navigatesHomeTabBarMenuFoldersAndLinks() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerBase home = Model.getInstance().getContainerContent();
        // The home list must include the info folder, the agenda and the speakers folder.
        assertTrue(previews().toString(), previews().containsAll(List.of("f-info", "sf-agenda", "f-speakers")));
        // the list runs past the screen: its content ends one screen below the last child laid out
        int bottom = 0;
        // _childrenVisible holds either CustomView items or bare Rect frames, and may contain
        // nulls, which count as 0. The largest bottom found becomes the end of the laid-out list.
        for (Object child : ContentJobsTest.<List<Object>>field(template(), "_childrenVisible")) {
            bottom = Math.max(bottom, child instanceof CustomView ? ((CustomView) child).getFrame().bottom() : child != null ? ((CustomView.Rect) child).bottom() : 0);
        }
        View scroll = field(template(), "_viewScroll");
        // Content height is the last bottom plus one scroll-view height; a last bottom of 900 with
        // a 600-high scroll gives 1500.
        assertEquals(bottom + scroll.getLayoutParams().height, ((CustomView) field(template(), "_viewContent")).getFrame().height());
        // hidden, the screen hides its previews too
        ContainerBaseTemplate homeTemplate = template();
        ContainerPreviewBaseTemplate shown = preview("f-info");
        // Hiding the template hides its previews too. show is called again so the later taps hit
        // visible views.
        homeTemplate.hide();
        assertFalse(shown.getIsVisible());
        homeTemplate.show();

        // a folder from the home list, then Back
        tapPreview("f-info");
        assertEquals("f-info", top().getIdentifier());
        assertTrue(previews().toString(), previews().containsAll(List.of("text-welcome", "web-url")));
        assertTrue(showsText("Welcome to the Demo Event, Anna."));
        top().getCommandBack().execute(null);
        idle(300);
        assertSame(home, top());

        // the tab bar: "More" opens a menu, its entry links to the info folder by link name
        List<View> tabs = field(template(), "_barTabButtons");
        assertEquals(5, tabs.size());
        tabs.get(4).performClick();
        idle(1500);
        List<View> menu = field(template(), "_barTabMenuButtons");
        assertEquals(3, menu.size());
        menu.get(2).performClick();
        idle(600);
        assertEquals("f-info", top().getIdentifier());
        // the Home tab goes back to the start
        tabs = field(template(), "_barTabButtons");
        tabs.get(0).performClick();
        idle(300);
        assertSame(home, top());

        // links by their target
        select(content(ContainerLink.class, "link-dashboard"));
        assertTrue(top() instanceof ContainerDashboard);
        select(content(ContainerLink.class, "link-info"));
        assertEquals("f-info", top().getIdentifier());
        select(content(ContainerLink.class, "link-home"));
        assertSame(home, top());
        select(content(ContainerLink.class, "link-web"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/"), browser.getData());
        assertSame(home, top());
        // the Badges link opens the dashboard on its extra tab
        select(content(ContainerLink.class, "link-tabs"));
        assertTrue(top() instanceof ContainerDashboard);
        assertEquals(List.of("profile-tab-1-text"), previews());
    }

    @Test
    public void browsesTheProgrammeByDayWithSpeakers() throws Exception {
        loginToHome("anna", "anna-pass");
        select(content(ContainerSessionFolder.class, "sf-agenda"));
        assertTrue(top() instanceof ContainerSessionFolder);

        // all days are past, so the last day is shown first
        SessionsHeader header = views(SessionsHeader.class).get(0);
        // The header holds two date buttons. The last day, with only session-3, is selected first.
        List<View> days = field(header, "_buttonsDates");
        assertEquals(2, days.size());
        assertEquals(List.of("session-3"), previews());
        days.get(0).performClick();
        idle(300);
        assertEquals(List.of("session-1", "session-2"), previews());
        // Session durations are built from the short hour and minute strings; 90 minutes shows as
        // "1 h 30 min" with those units.
        assertTrue(showsText("1 " + text(R.string.DateDurationShortHour) + " 30 " + text(R.string.DateDurationShortMinute)));

        tapPreview("session-1");
        ContainerSession session = (ContainerSession) top();
        assertEquals("session-1", session.getIdentifier());
        // the session's details, then its speakers; a speaker shows the speaker's sessions
        assertEquals(List.of("session-1-text", "speaker-anna", "speaker-ben"), previews());
        assertTrue(showsText("Anna Jansen"));
        ContainerSpeaker anna = content(ContainerSpeaker.class, "speaker-anna");
        assertSame(anna, session.getSpeakers().get(0));
        tapPreview("speaker-anna");
        assertSame(anna, top());
        // The speaker screen lists that speaker's sessions, in this case sessions 1 and 3.
        assertEquals(List.of("session-1", "session-3"), previews());
        // the host placeholder shows the speaker it names
        assertSame(anna, content(ContainerFolder.class, "f-hosts").getChildren().get(0));
    }

    @Test
    public void dashboardShowsTabsQRCodeAndOpensOwnProfile() throws Exception {
        loginToHome("anna", "anna-pass");
        select(content(ContainerDashboard.class, "dashboard"));
        ContainerDashboard dashboard = (ContainerDashboard) top();
        assertNotNull(dashboard.getImageQRCode());
        assertEquals(1, dashboard.getTabs().size());
        assertEquals("profile-tab-1", dashboard.getTabs().get(0).getIdentifier());
        boolean showsQRCode = false;
        for (ImageView image : views(ImageView.class)) {
            // Compares bitmaps by identity, so an image view must show the very object the
            // dashboard holds; |= keeps the flag set once any view matches.
            showsQRCode |= image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == dashboard.getImageQRCode();
        }
        assertTrue(showsQRCode);
        // the user header ends one margin below its last line
        UserHeaderView header = views(UserHeaderView.class).get(0);
        List<TextView> lines = views(header, TextView.class);
        // The header height equals the last line's bottom from its layout params plus the default
        // margin.
        assertEquals(CustomView.Rect.fromLayoutParams(lines.get(lines.size() - 1).getLayoutParams()).bottom() + Styles.marginDefault(), header.getFrame().height());

        // the extra tab shows the content of its folder
        assertTrue(showsText(text(R.string.DashboardTabTitleQRCode)));
        // Clicks every TextView reading Badges, which switches to the extra tab.
        for (TextView tab : views(TextView.class)) {
            if ("Badges".contentEquals(tab.getText())) {
                tab.performClick();
            }
        }
        idle(300);
        assertEquals(List.of("profile-tab-1-text"), previews());

        // Tapping the user header opens the user's own profile.
        views(UserHeaderView.class).get(0).performClick();
        idle(300);
        assertTrue(top() instanceof ContainerProfile);
    }

    @Test
    public void opensWebsitesInTheAppOfflineAndHandsOtherSchemesOn() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerWebsite web = content(ContainerWebsite.class, "web-url");
        // Personalised websites get u and p query parameters. The p value is the project
        // identifier seen at login.
        web.setIsPersonalized(true);
        select(web);
        assertSame(web, top());
        WebView webView = views(WebView.class).get(0);
        assertEquals("https://example.com/?u=52226877-858f-47c2-a58e-78e3d6296804&p=8bf8f2f0-dbae-47df-baa4-e368df7ebe01",
                shadowOf(webView).getLastLoadedUrl());

        // links of other schemes go to other apps
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:desk@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:desk@example.com"), mail.getData());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/more"));

        top().getCommandBack().execute(null);
        idle(300);
        select(content(ContainerWebsite.class, "web-offline"));
        webView = views(WebView.class).get(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/index.html"));
        assertTrue(new File(Uri.parse(url).getPath()).exists());
        // its relative links stay in the app
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url.replace("index.html", "page.html")));

        // a path with spaces around it
        top().getCommandBack().execute(null);
        idle(300);
        web.setIsPersonalized(false);
        web.setPath(" example.com/a page ");
        select(web);
        assertEquals("http://example.com/a%20page", shadowOf(views(WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void opensThePdfInAViewerThroughTheFileProvider() throws Exception {
        loginToHome("anna", "anna-pass");
        ContainerPDF pdf = content(ContainerPDF.class, "pdf-programme");
        // With activity checking on, starting an intent no activity matches fails. The app shows
        // the NoAppForPDF toast and stays on the PDF screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        select(pdf);
        assertEquals(text(R.string.NoAppForPDF), ShadowToast.getTextOfLatestToast());
        assertSame(pdf, top());
        top().getCommandBack().execute(null);
        idle(300);

        // Registers a viewer for VIEW intents of type application/pdf in the default category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        select(pdf);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The PDF is passed as a content Uri from the app's provider authority, with read
        // permission granted to the viewer.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.alsator.p865.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertSame(pdf, top());
    }
}
