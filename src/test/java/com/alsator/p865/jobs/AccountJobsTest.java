/*
 * Robolectric tests that drive the app through its account flows: logging in, resetting a
 * password, choosing a project, completing and editing the profile with photos and questions,
 * logging out, and signing and agreeing inside the content. Each test starts from the login
 * screen, acts on real views found by tag, text or type, and lets the app run with idle, settle or
 * waitUntil before checking. Results are checked in three places: the Model singleton (user state
 * 10, 40, 60 or 70, the current project, metadata and answers), the local Database tables, and the
 * stub backend's stored user data. Steps within a test depend on the order of earlier steps,
 * because each screen only appears after the previous one closes.
 */
package com.alsator.p865.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alsator.p865.AppTestBase;
import com.alsator.p865.R;
import com.alsator.p865.model.Database;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerSignature;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.styles.Styles;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

public class AccountJobsTest extends AppTestBase {
    /**
     * Backend user ids for the two test accounts. The tests use them to read the metadata,
     * answers, photo hash and password mail the stub backend keeps for each user.
     */
    private static final int Anna = 1;
    private static final int Ben = 2;

    /**
     * Returns the first text field whose tag is the Integer metadata id. Calling equals on the
     * boxed id means a null tag, or a tag of another type, never matches. If nothing matches, an
     * AssertionError fails the test instead of returning null.
     */
    private CustomTextField metadataField(int metadataId) {
        for (CustomTextField field : views(CustomTextField.class)) {
            if (Integer.valueOf(metadataId).equals(field.getTag())) {
                return field;
            }
        }
        throw new AssertionError("no field for metadata " + metadataId);
    }

    /**
     * Focuses the field before setting its text so the change arrives as it would from the
     * keyboard. The idle afterwards lets any listeners run before the caller asserts.
     */
    private void typeInto(CustomTextField field, String value) {
        field.requestFocus();
        field.setText(value);
        idle(100);
    }

    /** The answer box (or the confirmation/switch box) labelled with the text. */
    private CustomCheckbox answerBox(String text) {
        // contentEquals compares characters, so a styled CharSequence on the box still matches the
        // plain text. The first match in view order wins.
        for (CustomCheckbox box : views(CustomCheckbox.class)) {
            if (text.contentEquals(box.getText())) {
                return box;
            }
        }
        throw new AssertionError("no answer " + text);
    }

    private TextView label(String text) {
        // The shown text is trimmed before the exact comparison, so surrounding whitespace in the
        // label is ignored.
        for (TextView view : views(TextView.class)) {
            if (text.equals(view.getText().toString().trim())) {
                return view;
            }
        }
        throw new AssertionError("no label " + text);
    }

    /**
     * Lists every CheckBox on screen in the order views returns them. The profile test relies on
     * index 0 being the confirmation switch and index 1 the messaging switch.
     */
    private List<CheckBox> profileSwitches() {
        List<CheckBox> result = new ArrayList<CheckBox>();
        for (CheckBox box : views(CheckBox.class)) {
            result.add(box);
        }
        return result;
    }

    /**
     * Writes a 40×30 bitmap filled with one colour at quality 90 in the given format. The parent
     * directories are created first, and the same file is returned so the caller can check it
     * later.
     */
    private static File writeImage(File file, Bitmap.CompressFormat format, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private ContainerProfile openOwnProfile() {
        // Runs the top screen's select command on the profile link, just as tapping that link
        // would, rather than navigating to the profile directly.
        top().getCommandSelect().execute(content(ContainerLink.class, "link-profile"));
        ContainerProfile profile = waitForTop(ContainerProfile.class);
        settle();
        return profile;
    }

    private void saveProfileAndWait() {
        click(R.string.ProfileSave);
        // Saving is asynchronous, so the helper waits until some other container has replaced the
        // profile on top.
        waitUntil("the profile to close", () -> !(top() instanceof ContainerProfile));
        settle();
    }

    /**
     * Checks the logged-out state: the login container is again the model's user, in state 10 with
     * id 0 and not authenticated. The project, user-metadata, metadata and answer tables must be
     * empty, and the Users row with id 0 must be marked invisible. get(0) fails if that row is
     * missing.
     */
    private void assertLoggedOut() {
        ContainerLogin user = waitForTop(ContainerLogin.class);
        assertSame(Model.getInstance().getUser(), user);
        assertEquals(10, user.getState());
        assertEquals(0, user.getUserId());
        assertFalse(user.getIsAuthenticated());
        Database database = Database.getInstance();
        assertEquals(0, database.rowCount("Projects"));
        assertEquals(0, database.rowCount("UsersMetadata"));
        assertEquals(0, database.rowCount("Metadatas"));
        assertEquals(0, database.rowCount("UsersAnswers"));
        assertFalse(database.select("Users", "id=0").get(0).getAsBoolean("isVisible"));
    }

    @Test
    public void logsInThenTheOnlyProjectIsChosenSynchronisedAndPushSkipped() {
        startApp();
        ContainerLogin login = waitForTop(ContainerLogin.class);
        // Login stays disabled until both the token and the password fields hold text.
        assertFalse(button(R.string.LoginLogin).isEnabled());
        type(R.string.LoginLoginToken, "anna");
        assertFalse(button(R.string.LoginLogin).isEnabled());
        type(R.string.LoginLoginPassword, "wrong");
        assertTrue(button(R.string.LoginLogin).isEnabled());
        click(R.string.LoginLogin);
        // A wrong password only shows the toast: the same login container stays on top, still in
        // state 10 and unauthenticated.
        waitUntil("the wrong-login text", () -> text(R.string.LoginDataWrongText).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(login, top());
        assertEquals(10, login.getState());
        assertFalse(login.getIsAuthenticated());

        // job 3 → 6: the right password; anna's only project is chosen without a tap
        type(R.string.LoginLoginPassword, "anna-pass");
        click(R.string.LoginLogin);
        ContainerSynchronization sync = waitForTop(ContainerSynchronization.class);
        // With only one project the chooser is skipped, so project 7 is already current once
        // synchronisation shows.
        assertEquals(Integer.valueOf(7), Model.getInstance().getProject().getProjectId());
        assertEquals("8bf8f2f0-dbae-47df-baa4-e368df7ebe01", Model.getInstance().getProject().getIdentifier());
        assertTrue(login.getIsAuthenticated());

        // job 7: progress shows, user data, metadata and questions arrive, then the push page
        waitUntil("progress", () -> sync.getCountItemsDone() > 0
                && showsText(String.format(text(R.string.SynchronizationProgress), sync.getCountItemsDone(), sync.getCountItemsTotal())));
        waitForTop(ContainerWizardPush.class);
        // State 40 is reached together with the push page, and by then every counted item has been
        // processed.
        assertEquals(40, login.getState());
        assertEquals(sync.getCountItemsTotal(), sync.getCountItemsDone());
        // Metadata 1 and 16, the metadata and question tables, and the stored answer to q-role all
        // come from the backend during synchronisation.
        assertEquals("Anna", login.getValueForMetadata(1));
        assertEquals("P865-USER-1", login.getValueForMetadata(16));
        assertEquals(11, Database.getInstance().rowCount("Metadatas"));
        assertEquals(4, Database.getInstance().rowCount("Questions"));
        assertEquals("a-press", login.getAnswerForQuestion("q-role"));

        // job 8: Skip moves on to the profile
        click(R.string.WizardButtonSkip);
        waitForTop(ContainerProfile.class);
        // Skipping the push page moves the user to state 60 with the profile on top.
        assertEquals(60, login.getState());
    }

    @Test
    public void resetsAForgottenPasswordAndLogsInWithTheNewOne() {
        startApp();
        waitForTop(ContainerLogin.class);
        click(R.string.LoginPasswordForgot);
        waitForTop(ContainerPassword.class);
        // Reset stays disabled until a mail address has been typed.
        assertFalse(button(R.string.PasswordReset).isEnabled());
        type(R.string.PasswordMail, "ben@example.com");
        assertTrue(button(R.string.PasswordReset).isEnabled());
        click(R.string.PasswordReset);

        // Confirming the dialog returns to login at state 10. The stub backend then holds one mail
        // addressed to user 2, and its new password is used to log in.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.PasswordResetDialogText), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTop(ContainerLogin.class);
        assertEquals(10, Model.getInstance().getUser().getState());
        waitUntil("the reset mail", () -> backend.getPasswordOutbox().size() == 1);
        BackendServer.PasswordMail mail = backend.getPasswordOutbox().get(0);
        assertEquals(Ben, mail.userId());

        type(R.string.LoginLoginToken, "ben");
        type(R.string.LoginLoginPassword, mail.password());
        click(R.string.LoginLogin);
        waitForTop(ContainerSynchronization.class);
        assertEquals(Ben, Model.getInstance().getUser().getUserId());
    }

    @Test
    public void handsThePrivacyStatementToTheBrowser() {
        startApp();
        waitForTop(ContainerLogin.class);
        click(R.string.LoginPrivacy);
        // The privacy button hands an ACTION_VIEW intent for the UrlPrivacy string to another app.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(text(R.string.UrlPrivacy)), intent.getData());
    }

    @Test
    public void choosesOneOfSeveralProjectsSortedByStartDate() {
        startApp();
        waitForTop(ContainerLogin.class);
        type(R.string.LoginLoginToken, "dora");
        type(R.string.LoginLoginPassword, "dora-pass");
        click(R.string.LoginLogin);
        // With several projects the chooser appears, and the user is not yet authenticated while
        // it shows.
        waitForTop(ContainerWizardProjects.class);
        idle(300);
        List<ContainerPreviewBaseTemplate> previews = new ArrayList<ContainerPreviewBaseTemplate>();
        List<Integer> ids = new ArrayList<Integer>();
        // Only previews of project containers are collected, in screen order; the assertion
        // expects project 8 before project 7.
        for (ContainerPreviewBaseTemplate preview : views(ContainerPreviewBaseTemplate.class)) {
            if (preview.getContainer() instanceof ContainerProject) {
                previews.add(preview);
                ids.add(((ContainerProject) preview.getContainer()).getProjectId());
            }
        }
        assertEquals(List.of(8, 7), ids);
        assertTrue(showsText("Demo Summit 2026"));
        assertFalse(Model.getInstance().getUser().getIsAuthenticated());

        // Tapping the second preview picks project 7. That authenticates the user and leaves
        // exactly one row in Projects marked active.
        previews.get(1).performClick();
        waitForTop(ContainerSynchronization.class);
        assertEquals(Integer.valueOf(7), Model.getInstance().getProject().getProjectId());
        assertTrue(Model.getInstance().getUser().getIsAuthenticated());
        ArrayList<ContentValues> active = Database.getInstance().select("Projects", "isActive=1");
        assertEquals(1, active.size());
        assertEquals(Integer.valueOf(7), active.get(0).getAsInteger("id"));
    }

    @Test
    public void completesTheProfileWithCameraPhotoAndQuestions() throws Exception {
        ContainerProfile profile = loginToProfile("ben", "ben-pass");
        settle();
        typeInto(metadataField(1), "Benjamin");
        EditorInfo keyboard = new EditorInfo();
        // Asks the field for its keyboard settings. TYPE_MASK_CLASS keeps only the class bits, so
        // variation flags such as capitalisation do not affect the check.
        metadataField(1).onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        typeInto(metadataField(2), "Carter-Smith");
        typeInto(metadataField(6), "Carter Tools Ltd");
        typeInto(metadataField(7), "Head of Sales");
        typeInto(metadataField(5), "benjamin@example.com");

        // the messaging switch off, then the profile hidden from others
        List<CheckBox> switches = profileSwitches();
        // Both switches start on. Turning messaging off stores "0" in metadata 13. Turning
        // confirmation off clears the confirmed flag and disables the messaging switch.
        CheckBox confirmation = switches.get(0);
        CheckBox messages = switches.get(1);
        assertTrue(confirmation.isChecked());
        assertTrue(messages.isChecked());
        messages.performClick();
        assertEquals("0", profile.getValueForMetadata(13));
        confirmation.performClick();
        assertFalse(profile.getIsConfirmed());
        assertFalse(messages.isEnabled());

        // the mandatory question emptied: Save is refused and the booth question disappears
        assertTrue(showsText("Your booth number"));
        // Tapping the selected answer deselects it, which clears q-role. The booth question that
        // depends on it disappears.
        answerBox("Exhibiting").performClick();
        idle(100);
        assertNull(profile.getAnswerForQuestion("q-role"));
        assertFalse(showsText("Your booth number"));
        // With the mandatory question unanswered, Save queues no request and colours the
        // question's label with the error colour. The profile stays on top at state 60, and the
        // backend still holds the old first name.
        click(R.string.ProfileSave);
        assertEquals(0, Model.getInstance().getRequests().size());
        assertEquals(Styles.colorError(), label("What brings you to the expo?").getCurrentTextColor());
        idle(500);
        assertSame(profile, top());
        assertEquals(60, Model.getInstance().getUser().getState());
        assertEquals("Ben", backend.getUserMetadata(Ben).get(1));

        // answered again: the booth question comes back, empty
        answerBox("Exhibiting").performClick();
        idle(100);
        assertTrue(showsText("Your booth number"));
        // The reappearing booth question is the last text field on screen and comes back empty.
        List<CustomTextField> fields = views(CustomTextField.class);
        CustomTextField booth = fields.get(fields.size() - 1);
        assertEquals("", booth.getText().toString());
        typeInto(booth, "B7");
        // Two answers to the same question; the backend later receives them joined as
        // a-mobility###a-software.
        answerBox("Mobility").performClick();
        answerBox("Software").performClick();
        // the profile template has no control for a date question: its answer is set as a picker would
        profile.setAnswerForQuestion("2026-06-01", "q-arrival");

        // a photo taken with the camera
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.string.ProfilePhotoCapture);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is simulated: a red JPEG is written to the external cache directory under the
        // last path segment of EXTRA_OUTPUT. The result then arrives with null data, because the
        // image is expected at that output location.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = writeImage(new File(activity.getExternalCacheDir(), output.getLastPathSegment()), Bitmap.CompressFormat.JPEG, Color.RED);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle(100);
        assertNotNull(profile.getPhotoImage());

        saveProfileAndWait();
        // A successful save reaches state 70 with the home content on top. Every typed value, the
        // confirmation flag, all four answers and the photo resource reach the backend, and the
        // temporary capture file is deleted.
        assertEquals(70, Model.getInstance().getUser().getState());
        assertSame(Model.getInstance().getContainerContent(), top());
        Map<Integer, String> metadata = backend.getUserMetadata(Ben);
        assertEquals("Benjamin", metadata.get(1));
        assertEquals("Carter-Smith", metadata.get(2));
        assertEquals("Carter Tools Ltd", metadata.get(6));
        assertEquals("Head of Sales", metadata.get(7));
        assertEquals("benjamin@example.com", metadata.get(5));
        assertEquals("0", metadata.get(13));
        assertFalse(backend.getUserIsConfirmed(Ben));
        Map<String, String> answers = backend.getUserAnswers(Ben);
        assertEquals("a-exhibitor", answers.get("q-role"));
        assertEquals("B7", answers.get("q-booth"));
        assertEquals("a-mobility###a-software", answers.get("q-topics"));
        assertEquals("2026-06-01", answers.get("q-arrival"));
        String photoHash = backend.getUserPhotoHash(Ben);
        assertNotNull(photoHash);
        assertTrue(backend.hasResource(photoHash));
        assertFalse(photo.exists());

        // opened later, the profile shows the saved values
        openOwnProfile();
        // Reopening the profile reloads the saved values into the fields, answer boxes and
        // switches.
        assertEquals("Benjamin", metadataField(1).getText().toString());
        assertEquals("Head of Sales", metadataField(7).getText().toString());
        assertTrue(answerBox("Exhibiting").isSelected());
        assertTrue(answerBox("Mobility").isSelected());
        assertFalse(answerBox("Energy").isSelected());
        assertTrue(showsText("B7"));
        assertFalse(profileSwitches().get(0).isChecked());
    }

    @Test
    public void replacesThePhotoFromTheGalleryThenRemovesIt() throws Exception {
        loginToHome("anna", "anna-pass");
        // The account already has a photo, and the new hash must differ from it.
        String oldHash = backend.getUserPhotoHash(Anna);
        openOwnProfile();
        click(R.string.ProfilePhotoGallery);
        // The gallery pick is answered with a file Uri to a blue PNG in the app's files directory.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = writeImage(new File(activity.getFilesDir(), "picked.png"), Bitmap.CompressFormat.PNG, Color.BLUE);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle(100);
        saveProfileAndWait();
        String newHash = backend.getUserPhotoHash(Anna);
        assertNotNull(newHash);
        assertFalse(newHash.equals(oldHash));
        // After the save, the model's photo hash matches the one the backend now stores.
        assertEquals(newHash, Model.getInstance().getUser().getPhoto().getHash());

        openOwnProfile();
        // Remove is enabled because a photo exists. Saving after the removal clears the photo on
        // the backend and in the model, and leaves metadata 1 unchanged.
        assertTrue(button(R.string.ProfilePhotoRemove).isEnabled());
        click(R.string.ProfilePhotoRemove);
        saveProfileAndWait();
        assertNull(backend.getUserPhotoHash(Anna));
        assertNull(Model.getInstance().getUser().getPhoto());
        assertEquals("Anna", backend.getUserMetadata(Anna).get(1));
    }

    @Test
    public void logsOutFromTheProfileAndThroughALogoutLink() {
        loginToHome("anna", "anna-pass");
        openOwnProfile();
        click(R.string.ProfileLogout);
        // Logging out from the profile needs the confirmation dialog's positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.ProfileLogoutConfirmText), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertLoggedOut();

        // A second user logs in right after the logout, goes through push and profile, and reaches
        // home at state 70. That proves the logged-out state can be used again.
        type(R.string.LoginLoginToken, "ben");
        type(R.string.LoginLoginPassword, "ben-pass");
        click(R.string.LoginLogin);
        waitForTop(ContainerWizardPush.class);
        click(R.string.WizardButtonSkip);
        waitForTop(ContainerProfile.class);
        click(R.string.ProfileSave);
        waitUntil("the home screen", () -> Model.getInstance().getUser().getState() == 70 && top() == Model.getInstance().getContainerContent());
        settle();
        // The logout link asks for the same confirmation and leads to the same logged-out state.
        top().getCommandSelect().execute(content(ContainerLink.class, "link-logout"));
        idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertLoggedOut();
    }

    @Test
    public void signsAndAgreesInsideTheContent() {
        loginToHome("anna", "anna-pass");
        // Waits for a folder with the forms identifier, since the top screen may still be home or
        // a transition.
        top().getCommandSelect().execute(content(ContainerFolder.class, "f-forms"));
        waitUntil("the forms", () -> top() instanceof ContainerFolder && "f-forms".equals(top().getIdentifier()));
        idle(300);
        ContainerSignature signature = content(ContainerSignature.class, "signature-1");
        ContainerAgreement agreement = content(ContainerAgreement.class, "agreement-1");

        CustomTextField field = null;
        CustomButton save = null;
        CustomCheckbox box = null;
        // Finds the preview of each container by identity and takes the first text field and
        // button inside the signature preview and the first checkbox inside the agreement preview.
        for (ContainerPreviewBaseTemplate preview : views(ContainerPreviewBaseTemplate.class)) {
            if (preview.getContainer() == signature) {
                field = views(preview, CustomTextField.class).get(0);
                save = views(preview, CustomButton.class).get(0);
            } else if (preview.getContainer() == agreement) {
                box = views(preview, CustomCheckbox.class).get(0);
            }
        }
        // Save is disabled while the signature field is empty. The trailing space in "Anna " is
        // kept as typed, and Save is enabled once the full name is entered.
        assertFalse(save.isEnabled());
        typeInto(field, "Anna ");
        assertEquals("Anna ", field.getText().toString());
        typeInto(field, "Anna Berger");
        assertTrue(save.isEnabled());
        save.performClick();
        // The signed name is stored in metadata 20, after which Save turns disabled again.
        waitUntil("the signature at the backend", () -> "Anna Berger".equals(backend.getUserMetadata(Anna).get(20)));
        settle();
        assertFalse(save.isEnabled());

        // Checking the agreement sets the flag at once and sends "1" as metadata 21. Metadata 20
        // and 1 stay unchanged, and the local user holds the same value.
        box.performClick();
        assertTrue(agreement.getHasAgreed());
        waitUntil("the agreement at the backend", () -> "1".equals(backend.getUserMetadata(Anna).get(21)));
        settle();
        assertEquals("Anna Berger", backend.getUserMetadata(Anna).get(20));
        assertEquals("Anna", backend.getUserMetadata(Anna).get(1));
        assertEquals("1", Model.getInstance().getUser().getValueForMetadata(21));
    }
}
