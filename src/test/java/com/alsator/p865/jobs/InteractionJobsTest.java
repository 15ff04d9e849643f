/*
 * Robolectric tests for features reached from the home screen: code scanning, sharing,
 * like/dislike ratings, a photo gallery, and camera "moments" with frames and posting. Each test
 * logs in, selects content by identifier, and answers the activities the app starts (scanner,
 * viewer, share chooser) through the shadow activity. It then checks the screens, files in the
 * public Pictures directory, and the backend's recorded actions and messages. Two nested camera
 * shadows, installed per test through @Config, replace Robolectric's camera: one returns a JPEG,
 * and one fails to open. The helpers consume started intents one at a time, so tests read them in
 * the order the app starts them.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerPictures;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.DialogRating;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.templates.ContainerMomentsShareTemplate;
import com.alsator.p865.view.templates.ContainerMomentsTemplate;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InteractionJobsTest extends AppTestBase {

    @Test
    public void scansACodeAndOpensTheWebsiteOrContainerItNames() {
        loginToHome("anna", "anna-pass");
        // Selecting the scan link first requests the CAMERA permission. Only after grantCamera
        // answers that request does scan find the scanner intent.
        select(content(ContainerBase.class, "link-qrscan"));

        // The camera permission is asked first; once granted, the scanner starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantCamera();
        // A URL result opens a website container with that path, titled with the scan tab's label.
        scan("https://example.net/booth");
        ContainerWebsite website = waitForTop(ContainerWebsite.class);
        assertEquals("https://example.net/booth", website.getPath());
        assertEquals(text(R.string.TabBarMenuScan), website.getTitle());

        // A scanned identifier opens that container.
        top().getCommandHome().execute(null);
        // This scan entry's result is a container identifier rather than a URL, and it opens the
        // folder with that identifier.
        select(content(ContainerBase.class, "scan-1"));
        scan("f-info");
        assertEquals("f-info", waitForTop(ContainerFolder.class).getIdentifier());

        settle();
        // One action with code 1012 per scan; index 1 is the second scan, whose TargetIdentifier
        // is the scanned folder.
        assertEquals(2, actions(1012).size());
        assertEquals("f-info", actions(1012).get(1).get("TargetIdentifier").getAsString());
    }

    @Test
    public void sellerScanOpensTheSellerPageWithTheCode() {
        loginToHome("anna", "anna-pass");
        // The permission is granted before the select, so no request has to be answered, and the
        // scanner is the next activity started.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        select(content(ContainerBase.class, "sellerscan-1"));
        scan("visitor 42");

        ContainerWebsite website = waitForTop(ContainerWebsite.class);
        // The scanned text is URL-encoded into the scan parameter ("visitor 42" becomes
        // "visitor%2042"), followed by the current user's and project's identifiers.
        assertEquals("https://example.com/leads?scan=visitor%2042&u=" + Model.getInstance().getUser().getIdentifier()
                + "&p=" + Model.getInstance().getProject().getIdentifier(), website.getPath());
    }

    @Test
    public void sharesAWebsitePdfAndImageAndGetsTheCountFromTheBackend() throws Exception {
        loginToHome("anna", "anna-pass");
        select(content(ContainerBase.class, "web-url"));
        waitForTop(ContainerWebsite.class);
        click(R.string.ContainerShare);
        Intent shared = chooserTarget();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // A website is shared as plain text carrying its URL.
        assertEquals("https://example.com/", shared.getStringExtra(Intent.EXTRA_TEXT));

        top().getCommandBack().execute(null);
        select(content(ContainerBase.class, "pdf-programme"));
        // Selecting a PDF first opens a viewer with ACTION_VIEW. Reading that intent here leaves
        // the share chooser as the next started activity, and the PDF goes out as a stream.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.string.ContainerShare);
        shared = chooserTarget();
        assertEquals("application/pdf", shared.getType());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // Tapping an image preview shares the image.
        top().getCommandBack().execute(null);
        select(content(ContainerImage.class, "image-1"));
        shared = chooserTarget();
        assertEquals("image/jpeg", shared.getType());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        settle();
        // Three shares so far (website, PDF, image) give three actions with code 1003.
        assertEquals(3, actions(1003).size());
        // On the next resume the counts come from the backend, here to a device that forgot its own.
        Database.getInstance().remove("Shares");
        controller.pause().resume();
        idle(600);
        settle();
        assertEquals(Integer.valueOf(1), Database.getInstance().select("Shares", "targetIdentifier='web-url'", "count").get(0).getAsInteger("count"));

        // A video is shared as a video, and a file already named with its extension is attached as it is.
        select(content(ContainerBase.class, "video-1"));
        assertEquals("video/mp4", chooserTarget().getType());
        ContainerPDF pdf = content(ContainerPDF.class, "pdf-programme");
        // A copy of the PDF with a ".pdf" suffix is made and FileHash is pointed at it, covering a
        // file whose name already carries the extension.
        File named = new File(pdf.getFilePathPDF() + ".pdf");
        Files.copy(new File(pdf.getFilePathPDF()).toPath(), named.toPath());
        pdf.getPropertyWithName("FileHash").setValue(named.getPath());
        select(pdf);
        // Consumes the viewer intent again, so chooserTarget reads the chooser.
        shadowOf(activity).getNextStartedActivity();
        click(R.string.ContainerShare);
        shared = chooserTarget();
        assertEquals("application/pdf", shared.getType());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void likeReplacesTheRatingWithItsRecommendations() {
        loginToHome("anna", "anna-pass");
        ContainerFolder folder = (ContainerFolder) content(ContainerBase.class, "f-recommend");
        select(folder);
        // The index is taken before the click because the recommendations take the rating's place
        // at the same position in the folder's children.
        int index = folder.getChildren().indexOf(content(ContainerRating.class, "rating-1"));
        click(R.string.RatingLike);

        ContainerRecommendations recommendations = (ContainerRecommendations) folder.getChildren().get(index);
        assertEquals(List.of("tile-1-id", "tile-2-id"), identifiers(recommendations.getChildren()));
        settle();
        // The like is recorded as action 3000 with Data "1".
        assertEquals("1", actions(3000).get(0).get("Data").getAsString());
    }

    @Test
    public void dislikeAsksWhyAndHidesTheRating() {
        loginToHome("anna", "anna-pass");
        ContainerFolder folder = (ContainerFolder) content(ContainerBase.class, "f-recommend");
        select(folder);
        click(R.string.RatingDislike);

        assertTrue(Model.getInstance().getDialog() instanceof DialogRating);
        assertTrue(showsText("I did not like the content"));
        // A reason is chosen in the rating dialog and then submitted; the dialog closes and the
        // rating is hidden.
        buttonWithText("I did not like the content").performClick();
        buttonWithText("SUBMIT").performClick();
        idle(100);

        assertNull(Model.getInstance().getDialog());
        assertTrue(content(ContainerRating.class, "rating-1").getIsHidden());
        settle();
        // For a dislike, Data joins the values shown, including the chosen reason text.
        assertEquals("0,saved,I did not like the content,", actions(3000).get(0).get("Data").getAsString());
    }

    @Test
    public void browsesMyPhotosAndSavesOneToTheGallery() {
        loginToHome("anna", "anna-pass");
        select(content(ContainerBase.class, "link-my-photos"));
        ContainerPictures pictures = waitForTop(ContainerPictures.class);
        assertEquals(3, pictures.getChildren().size());

        ContainerImage first = (ContainerImage) pictures.getChildren().get(0);
        select(first);
        assertEquals(first, top());
        // Next and prev move the top container between neighbouring pictures of the list.
        first.getCommandNext().execute(null);
        idle(100);
        ContainerImage second = (ContainerImage) top();
        assertEquals(pictures.getChildren().get(1), second);
        second.getCommandPrev().execute(null);
        idle(100);
        assertEquals(first, top());

        // Save becomes executable only once the photo is downloaded, so the test polls canExecute
        // before saving.
        waitUntil("the photo downloaded", () -> first.getCommandSave().canExecute(null));
        first.getCommandSave().execute(null);
        assertEquals(text(R.string.PhotoSavedToGalleryText), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // The Pictures directory is expected to hold exactly the one saved JPEG, the same length
        // as the photo's file.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(new File(first.getFilePathImage()).length(), saved[0].length());
    }

    @Test
    @Config(shadows = CameraTakingAPicture.class)
    public void momentsOpenWithTheirFramesAndTheCamera() {
        // A back-facing camera is registered at index 0 before login, so the moments screen finds
        // a camera.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, camera);
        loginToHome("anna", "anna-pass");
        select(content(ContainerBase.class, "link-moments"));
        ContainerMoments moments = waitForTop(ContainerMoments.class);
        assertEquals("moments-frame-1", ((ContainerBase) moments.getChildren().get(0)).getIdentifier());

        // The frame is offered as a thumbnail; the live camera appears once the permission is granted.
        ContainerMomentsTemplate template = views(ContainerMomentsTemplate.class).get(0);
        // Clickable image views inside the moments template are the frame thumbnails; one frame
        // gives one.
        int thumbnails = 0;
        for (ImageView view : views(ImageView.class)) {
            if (view.isClickable() && isInside(view, template)) {
                thumbnails++;
            }
        }
        assertEquals(1, thumbnails);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No preview surface exists before the permission is granted.
        assertEquals(0, views(SurfaceView.class).size());
        grantCamera();
        assertEquals(1, views(SurfaceView.class).size());

        // The preview surface comes up, the capture button composes photo and frame and opens the share screen.
        startPreview();
        capture(template);
        ContainerMomentsShare share = waitForTop(ContainerMomentsShare.class);
        assertTrue(share.getImage().length() > 0);
        // Back on the moments, a second picture is taken the same way.
        share.getCommandBack().execute(null);
        idle(300);
        capture(template);
        assertTrue(waitForTop(ContainerMomentsShare.class) != share);
        share = (ContainerMomentsShare) top();
        idle(100);
        // The share template's first image view must hold a decoded bitmap of the photo.
        ImageView shown = views(views(ContainerMomentsShareTemplate.class).get(0), ImageView.class).get(0);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);

        click(R.string.MomentsShareSave);
        assertEquals(text(R.string.PhotoSavedToGalleryText), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // The saved file's length equals the composed image, which relies on this file being first
        // in the Pictures listing.
        assertEquals(share.getImage().length(), saved[0].length());

        // Posting from the share screen opens compose with the same image; the new message is
        // appended at index messages of the backend's list.
        click(R.string.MomentsSharePost);
        assertEquals(share.getImage(), waitForTop(ContainerMessages.class).getImage());
        int messages = backend.getMessages().size();
        click(R.string.MessagesPost);
        waitUntil("the post at the backend", () -> backend.getMessages().size() == messages + 1);
        JsonObject posted = backend.getMessages().get(messages);
        assertEquals(3, posted.get("ReceiverRoleId").getAsInt());
        assertTrue(backend.hasResource(posted.getAsJsonObject("Resource").get("Hash").getAsString()));
        // The share screen follows its photo to where the upload moved it.
        assertTrue(share.getImage().exists());
    }

    @Test
    @Config(shadows = CameraTakingAPicture.class)
    public void momentsWithoutAFrameTakeNoPicture() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        loginToHome("anna", "anna-pass");
        // The test waits for the frame download, then deletes the file so the frame cannot be
        // decoded; capturing must then leave moments on top.
        File frame = new File(Globals.directoryFiles(), "1e3881d4a4b8fbdffbcf0c6a9e1f06b09c7ba865");
        // The frame's file is gone, so the frame cannot be decoded.
        waitUntil("the frame downloaded", frame::exists);
        assertTrue(frame.delete());
        captureStaysOnTheMoments();
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void momentsShowNoPreviewWhileTheCameraIsBusy() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        loginToHome("anna", "anna-pass");
        captureStaysOnTheMoments();
    }

    /** The device's camera: Robolectric's hands the picture callback no bytes, this one a small JPEG. */
    @Implements(Camera.class)
    public static class CameraTakingAPicture extends ShadowCamera {
        /**
         * Mirrors a device: a picture needs a running preview, and taking one stops it.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Like a device: a picture needs the preview running, and taking it stops the preview.
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            stopPreview();
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            try {
                // Writes an untouched 64x48 RGB image as a JPEG; an IOException fails the test.
                javax.imageio.ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            } catch (java.io.IOException exception) {
                throw new AssertionError(exception);
            }
            // Only the JPEG callback is invoked, with the bytes and a null camera; the shutter and
            // raw callbacks are ignored.
            jpeg.onPictureTaken(picture.toByteArray(), null);
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Both open overloads throw, so whichever one the app calls fails and no preview starts.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    //
    // Helpers
    //

    /** Moments open with the camera granted and the capture button is pressed: no share screen comes. */
    private void captureStaysOnTheMoments() {
        // Follows the moments test's path up to the capture; a share screen must not follow.
        select(content(ContainerBase.class, "link-moments"));
        ContainerMoments moments = waitForTop(ContainerMoments.class);
        grantCamera();
        startPreview();
        capture(views(ContainerMomentsTemplate.class).get(0));
        idle(100);
        assertEquals(moments, top());
    }

    /** The preview surface comes up as on a device: created, then sized. */
    private void startPreview() {
        // Each callback registered on the shadow's fake holder gets surfaceCreated, then
        // surfaceChanged at 640x480 RGBX.
        SurfaceHolder holder = views(SurfaceView.class).get(0).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(views(SurfaceView.class).get(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 640, 480);
        }
    }

    /** The capture button sits on the black bar under the picture. */
    private void capture(ContainerMomentsTemplate template) {
        // Clicks every button whose parent has a black ColorDrawable background. When none
        // matches, nothing is clicked and the helper does not fail by itself.
        for (CustomButton button : views(template, CustomButton.class)) {
            if (button.getParent() instanceof View && ((View) button.getParent()).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) ((View) button.getParent()).getBackground()).getColor() == Color.BLACK) {
                button.performClick();
            }
        }
    }

    private void grantCamera() {
        // Grants the permission in the shadow application and then delivers a granted result with
        // request code 0, since the app acts on that callback. The idle lets the scanner or
        // preview start.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle(100);
    }

    /** The scanner is started for result; the scanned text comes back as its result. */
    private void scan(String text) {
        // Takes the next activity started for result, checks that it is the zxing CaptureActivity
        // with request code 0, and returns the text under "SCAN_RESULT".
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the scanner was not started", started);
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        idle(300);
    }

    private static boolean isInside(View view, View ancestor) {
        // Walks up the parents until one is not a View, returning true as soon as the ancestor is
        // met.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    private Intent chooserTarget() {
        idle(100);
        // Takes the next started activity, which must be a chooser, and returns the intent it
        // wraps.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /**
     * Filters the backend's recorded actions by code, keeping their order, so callers can index
     * the first or second occurrence.
     */
    private List<JsonObject> actions(int action) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject object : backend.getActions()) {
            if (object.get("Action").getAsInt() == action) {
                result.add(object);
            }
        }
        return result;
    }

    private CustomButton buttonWithText(String label) {
        for (CustomButton button : views(CustomButton.class)) {
            // Compares against the button's inner text label and returns the first match; throws
            // when no button carries the label.
            if (label.contentEquals(button.getTextLabel().getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
