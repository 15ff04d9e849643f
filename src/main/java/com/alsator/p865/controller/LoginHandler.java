/*
 * Drives the login and onboarding flow for the app's single active user and keeps that user's
 * profile data in step with the server. The user's state value moves one step at a time through
 * handleNextUserState, which saves it, and handleUserState then opens the screen for that step
 * unless it is already on top of the opened-containers stack. Screens get their RelayCommands in
 * loadContainer and lose them in unloadContainer, and relayCommandCanExecute and
 * relayCommandExecute act on those commands. Server work is queued by adding request objects to
 * the model's request collection. Finished requests arrive in observableCollectionDidAddObject,
 * which writes the server data into local tables and advances the flow.
 */
package com.alsator.p865.controller;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.content.ContentContainer;
import com.content.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Questions;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerSignature;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.valueObjects.ContainerWizardPrivacy;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestLogin;
import com.alsator.p865.valueObjects.RequestPassword;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUserUpdate;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself as a listener on the model's user, its opened-containers stack and its
 * completed-requests collection, and on single requests and containers it creates. The callbacks
 * then decide which state transition or database update follows.
 */
public class LoginHandler extends UserBaseHandler
{
    /**
     * Name of the SharedPreferences file that holds the first-start flag. It is opened in private
     * mode both where the flag is read and where it is written.
     */
    private final String SharedPreferencesKey = "LoginHandlerSharedPreferencesKey";
    /**
     * Boolean key inside that preferences file. It is read with a default of true in the
     * StateUnknown branch and is set to false when Next is executed on the privacy wizard during
     * onboarding.
     */
    private final String UserDefaultsKeyIsFirstStart = "b0c32fe0-b40d-4dc9-9dc0-219ea4c5ac45";
    /**
     * Settings key for the time of the last finished user refresh, stored as whole seconds in
     * decimal text. It is written whenever a RequestUser or RequestUserUpdate completes and is
     * read by loadMetadataOnline for its throttle.
     */
    private final String SettingsKeyLastTimestamp = "LoginHandlerLastProfileUpdate";
    /**
     * Delayed callback that ends the synchronization step. Each time the request queue empties it
     * is replaced, and dispose cancels it so it cannot fire after the handler is gone.
     */
    private Handler _synchronizationCompleteTimer;
    /**
     * Synchronization screen currently counting requests. It is non-null from loadSynchronization
     * until unloadSynchronization or the completion callback clears it. While it is set, every add
     * to or removal from the request queue updates its counters.
     */
    private ContainerSynchronization _synchronizationActive;
    /**
     * Set while a photo download request is queued, so downloadPhoto queues at most one at a time.
     * It is cleared when that RequestResource comes back, whatever its outcome.
     */
    private boolean _isDownloadingPhoto;

    public LoginHandler()
    {
        // The user is loaded before its state is checked, and the listeners are attached only at
        // the end. As a result, setting the identifier and state during this startup work never
        // reaches this handler's propertyChange.
        loadActiveUser();
        final int state = _model.getUser().getState();
        // A persisted state equal to any of these four values is rewritten as StateUnknown and
        // saved. The next handleUserState call then restarts the flow through handleNextUserState,
        // which moves StateUnknown to StateLogin.
        if (state == 5 || state == 7 || state == 10 || state == 15)
        {
            _model.getUser().setState(ContainerLogin.StateUnknown);
            userBaseHandlerSaveUser(_model.getUser());
        }
        // downloadPhoto returns at once unless the user is authenticated and the local photo file
        // is missing, so calling it at startup is harmless when the photo is already present.
        downloadPhoto();
        _model.getUser().addPropertyChangeListener(this);
        _model.getOpenedContainers().addListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose()
    {
        // Detaches exactly the three listeners the constructor attached, then cancels any pending
        // synchronization callback before the base class disposes.
        _model.getUser().removePropertyChangeListener(this);
        _model.getOpenedContainers().removeListener(this);
        _model.getCompletedRequests().removeListener(this);
        // Without this, a pending synchronization callback could still call handleNextUserState
        // three seconds after the handler was disposed.
        if (_synchronizationCompleteTimer != null) _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
        super.dispose();
    }

    private void loadActiveUser()
    {
        // Only the first row marked isActive is used. If there is no such row, a null identifier
        // is passed in and the user is loaded with it.
        ArrayList<ContentValues> values = _database.select("Users", "isActive=1", new String[] { "identifier" });
        String identifier = values.size() > 0 ? values.get(0).getAsString("identifier") : null;
        _model.getUser().setIdentifier(identifier);
        userBaseHandlerLoadUser(_model.getUser());
        // When no stored user supplies an identifier, the in-memory user becomes an anonymous
        // local identity with user id 0 and a fresh GUID. This is also the state right after
        // logoutActiveUser resets the database.
        if (_model.getUser().getIdentifier() == null)
        {
            _model.getUser().setUserId(0);
            _model.getUser().setIdentifier(createGUID());
        }
        loadActiveProject();
    }

    private void loadActiveProject()
    {
        // Takes the first row marked active, or null. updateProject clears every field for null,
        // so with no active project the model's project ends up empty rather than keeping stale
        // values.
        ArrayList<ContentValues> values = _database.select("Projects", "isActive=1");
        ContentValues item = values.size() > 0 ? values.get(0) : null;
        updateProject(_model.getProject(), item);
    }

    private void logoutActiveUser()
    {
        // The flags are cleared first because loginActiveUser and loadMetadataOnline both refuse
        // to start while these flags are set.
        _model.getUser().setIsAuthenticating(false);
        _model.getUser().setIsLoading(false);
        // Wipes the local tables before reloading, so loadActiveUser finds no active user and
        // falls back to an anonymous identity with user id 0.
        _database.reset();
        loadActiveUser();
        // Closes every screen above the content container. The state handling that follows can
        // then push the right screen onto a short stack.
        _model.getOpenedContainers().popTo(_model.getContainerContent());
        handleNextUserState();
    }

    private void loginActiveUser()
    {
        // Guards against a second login request while one is in flight. The flag is cleared again
        // when the RequestLogin shows up in the completed-requests collection.
        if (_model.getUser().getIsAuthenticating()) return;
        _model.getUser().setIsAuthenticating(true);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        model.startsWith(manufacturer);
        // The request only carries the name and password typed into the user container. Adding it
        // to the model's request collection is what sends it, and the answer arrives
        // asynchronously in observableCollectionDidAddObject.
        RequestLogin request = new RequestLogin();
        request.setIdentifier(_model.getUser().getLoginName());
        request.setPassword(_model.getUser().getLoginPassword());
        _model.getRequests().add(request);
    }

    private void downloadPhoto()
    {
        // All four guards must pass: the user is authenticated, no download is already running,
        // the photo has a local path, and no file exists at that path yet.
        if (!_model.getUser().getIsAuthenticated()) return;
        if (_isDownloadingPhoto) return;
        if (_model.getUser().getPhoto() == null || _model.getUser().getPhoto().getValue() == null) return;
        File exportPicture = new File(_model.getUser().getPhoto().getValue());
        if (exportPicture.exists()) return;
        _isDownloadingPhoto = true;
        RequestResource request = new RequestResource();
        // The server resource is addressed by hash and extension joined with a dot. For example, a
        // hash of ab12 with extension jpg requests ab12.jpg, and the file is written to the
        // photo's local path.
        request.setHashWithExtension(_model.getUser().getPhoto().getHash() + "." + _model.getUser().getPhoto().getExtension());
        request.setDownloadPath(exportPicture);
        // The listener is registered so the completion branch for RequestResource accepts this
        // request. That branch ignores resource requests this handler does not listen to.
        request.addPropertyChangeListener(this);
        _model.getRequests().add(request);
    }

    private void loadMetadataOnline(ContainerProfile container)
    {
        // A null container is allowed, as on resume. A container for a different user id is
        // ignored so another user's profile never triggers a refresh of the active user.
        if (container != null && container.getUserId() != _model.getUser().getUserId()) return;
        if (!_model.getUser().getIsAuthenticated()) return;
        // The isLoading flag covers the time a refresh is in flight, because the timestamp below
        // is only saved when the request completes.
        if (_model.getUser().getIsLoading()) return;
        String lastTimestampRaw = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
        // A missing setting counts as time 0, so the first refresh is never throttled. Example:
        // last 1000 and now 1007 gives 7, so the call returns; now 1010 gives 10, so it proceeds.
        int lastTimestamp = lastTimestampRaw == null ? 0 : Integer.valueOf(lastTimestampRaw);
        long currentTimestamp = new Date().getTime() / 1000;
        // at most one online refresh every 10 seconds
        if ((currentTimestamp - lastTimestamp) < 10) return;
        _model.getUser().setIsLoading(true);
        if (container != null) container.setIsLoading(_model.getUser().getIsLoading());
        RequestUser request = new RequestUser();
        // The container travels as the request context, so the completion handler can clear its
        // loading flag. When called from resume the context is null.
        request.setContext(container);
        _model.getRequests().add(request);
    }

    private void handleNextUserState()
    {
        // Each call advances exactly one step. From StateUnknown it goes to StateLogin, then
        // StateProjects, StateSync, StatePush, StateProfile and StateCompleted. StateTerms leads
        // to StatePrivacy and then StateLogin, and StatePassword returns to StateLogin.
        switch (_model.getUser().getState())
        {
            case ContainerLogin.StateUnknown:
                SharedPreferences preferences = getContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                // The flag defaults to true when the preferences file has never been written. It
                // turns false only after the privacy wizard's Next.
                boolean isFirstStart = preferences.getBoolean(UserDefaultsKeyIsFirstStart, true);
                if (isFirstStart)
                {
                    _model.getUser().setState(ContainerLogin.StateLogin);
                }
                else
                {
                    _model.getUser().setState(ContainerLogin.StateLogin);
                }
                break;

            case ContainerLogin.StateTerms:
                _model.getUser().setState(ContainerLogin.StatePrivacy);
                break;

            case ContainerLogin.StatePrivacy:
                _model.getUser().setState(ContainerLogin.StateLogin);
                break;

            case ContainerLogin.StateLogin:
                _model.getUser().setState(ContainerLogin.StateProjects);
                break;

            case ContainerLogin.StatePassword:
                _model.getUser().setState(ContainerLogin.StateLogin);
                break;

            case ContainerLogin.StateProjects:
                _model.getUser().setState(ContainerLogin.StateSync);
                break;

            case ContainerLogin.StateSync:
                _model.getUser().setState(ContainerLogin.StatePush);
                break;

            case ContainerLogin.StatePush:
                _model.getUser().setState(ContainerLogin.StateProfile);
                break;

            // Covers StateProfile and every state not listed, StateCompleted included. Any
            // unlisted state therefore finishes the flow instead of stalling.
            default:
                _model.getUser().setState(ContainerLogin.StateCompleted);
                userBaseHandlerSaveUser(_model.getUser());
                // Pops back to the bottom entry of the stack, closing every onboarding screen that
                // was pushed on top of it.
                _model.getOpenedContainers().popTo(_model.getOpenedContainers().get(0));
                break;
        }
        // The state is saved after every transition, so a restart resumes at this step unless the
        // constructor resets it.
        userBaseHandlerSaveUser(_model.getUser());
        // Opens the screen for the new state. For StateCompleted it returns at once, so finishing
        // the flow pushes nothing.
        handleUserState();
    }

    private void handleUserState()
    {
        if (_model.getUser().getState() == ContainerLogin.StateCompleted) return;
        // Every branch first checks the top of the stack, so repeated calls, as on resume or after
        // Back, do not push a second copy of the same screen.
        switch (_model.getUser().getState())
        {
            case ContainerLogin.StateUnknown:
                // StateUnknown has no screen of its own, so it is resolved immediately by
                // advancing. handleNextUserState then calls back into this method with the new
                // state.
                handleNextUserState();
                break;

            case ContainerLogin.StateTerms:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardTerms))
                {
                    _model.getUser().getCommandSelect().execute(ContainerWizardTerms.class);
                }
                break;

            case ContainerLogin.StatePrivacy:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardPrivacy))
                {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPrivacy.class);
                }
                break;

            case ContainerLogin.StateLogin:
                // The login screen is the user container itself, so this compares object identity
                // rather than class.
                if (_model.getOpenedContainers().peek() != _model.getUser())
                {
                    _model.getUser().getCommandSelect().execute(_model.getUser());
                }
                break;

            case ContainerLogin.StatePassword:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerPassword))
                {
                    _model.getUser().getCommandSelect().execute(ContainerPassword.class);
                }
                break;

            case ContainerLogin.StateProjects:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardProjects))
                {
                    _model.getUser().getCommandSelect().execute(ContainerWizardProjects.class);
                }
                break;

            case ContainerLogin.StateSync:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerSynchronization))
                {
                    _model.getUser().getCommandSelect().execute(ContainerSynchronization.class);
                }
                break;

            case ContainerLogin.StatePush:
                // This compares the exact class rather than using instanceof, so a subclass
                // instance on top still causes a ContainerWizardPush to be opened.
                if (_model.getOpenedContainers().peek().getClass() != ContainerWizardPush.class)
                {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPush.class);
                }
                break;

            case ContainerLogin.StateProfile:
                if (_model.getOpenedContainers().peek().getClass() != ContainerProfile.class)
                {
                    _model.getUser().getCommandSelect().execute(ContainerProfile.class);
                }
                break;
        }
    }

    private void handleProfileUpdateWithState(ContainerProfile container, int state)
    {
        // The stages are separate if statements, not else-if. Reassigning state inside one stage
        // lets the next stage run in the same call. Without a new photo, one call goes straight
        // from resource upload to metadata upload.
        if (state == ProfileUpdateStateUploadResource)
        {
            // When no new image was picked there is nothing to upload, so the code moves to the
            // metadata stage directly.
            if (container.getPhotoImage() == null)
            {
                state = ProfileUpdateStateUploadMetadata;
            }
            else
            {
                // With an image, this call stops after queuing the upload. The upload's completion
                // in observableCollectionDidAddObject re-enters here with the metadata stage, or
                // with the failure stage.
                _model.getUser().setIsLoading(true);
                container.setIsLoading(true);
                RequestResourceUpload request = new RequestResourceUpload();
                request.setUploadPath(container.getPhotoImage());
                request.addPropertyChangeListener(this);
                request.setContext(container);
                _model.getRequests().add(request);
            }
        }
        if (state == ProfileUpdateStateUploadMetadata)
        {
            _model.getUser().setIsLoading(true);
            container.setIsLoading(true);
            RequestUser requestRaw;
            RequestUserUpdate request = new RequestUserUpdate();
            // requestRaw only serves as the enclosing instance that Java needs to create the inner
            // ResponseUser, ResponseMetadata and ResponseQuestion objects.
            requestRaw = new RequestUser();
            request.setUser(requestRaw.new ResponseUser());
            request.getUser().setIsConfirmed(container.getIsConfirmed());
            ArrayList<RequestUser.ResponseMetadata> metadatas = new ArrayList<>();
            request.getUser().setMetadatas(metadatas);
            // Every metadata definition in the container is sent together with the container's
            // current value for it.
            for (ContainerUser.Metadata containerMetadata : container.getMetadatas())
            {
                RequestUser.ResponseMetadata metadata = requestRaw.new ResponseMetadata();
                metadatas.add(metadata);
                metadata.setId(containerMetadata.getId());
                metadata.setValue(container.getValueForMetadata(containerMetadata.getId()));
            }
            ArrayList<RequestUser.ResponseQuestion> answers = new ArrayList<>();
            request.getUser().setQuestions(answers);
            // Answers go out for every question in the container, hidden ones included.
            // updateQuestionsForUser has already cleared the stored answers of hidden questions.
            for (ContainerUser.QuestionBase questionBase : container.getQuestions())
            {
                RequestUser.ResponseQuestion answer = requestRaw.new ResponseQuestion();
                answers.add(answer);
                answer.setIdentifier(questionBase.getIdentifier());
                answer.setAnswer(container.getAnswerForQuestion(questionBase.getIdentifier()));
            }
            request.getUser().setPhoto(resourceContentToJalreDor(container.getPhoto()));
            // The profile container rides along as context, so the completion handler knows which
            // container to pass back into the completed or failed stage.
            request.setContext(container);
            _model.getRequests().add(request);
        }
        if (state == ProfileUpdateStateUploadCompleted)
        {
            _model.getUser().setIsLoading(false);
            container.setIsLoading(false);
            // During onboarding a successful save advances the flow, and from StateProfile that
            // means StateCompleted. After onboarding it only closes the profile screen if it is on
            // top.
            if (_model.getUser().getState() != ContainerLogin.StateCompleted)
            {
                handleNextUserState();
            }
            else if (_model.getOpenedContainers().peek() instanceof ContainerProfile)
            {
                _model.getOpenedContainers().pop();
            }
        }
        // On failure the state is left as it was. Only the busy flags are cleared, so the user can
        // press Save again.
        if (state == ProfileUpdateStateUploadFailed)
        {
            Toast.makeText(getContext(), R.string.GeneralCouldNotCompleteAction, Toast.LENGTH_LONG).show();
            _model.getUser().setIsLoading(false);
            container.setIsLoading(false);
        }
    }

    private void openPrivacy()
    {
        // Opens the privacy URL from the string resources in an external viewer. The shared
        // activity starts it instead of the handler's context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getContext().getResources().getString(R.string.UrlPrivacy)));
        MainActivity.getSharedActivity().startActivity(intent);
    }

    private void loadLogin(final ContainerLogin container)
    {

        // Back and Home are replaced only while onboarding is unfinished. Each old command is
        // disposed before its replacement is set.
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
        {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
        }
        container.setCommandLogin(new RelayCommand(container, this));
        container.setCommandPassword(new RelayCommand(container, this));
        container.setCommandPrivacy(new RelayCommand(container, this));
        // Listening lets propertyChange re-evaluate the Login command whenever name or password
        // change.
        container.addPropertyChangeListener(this);
    }

    private void unloadLogin(ContainerLogin container)
    {
        // Back and Home are not disposed here. Closing the login screen reloads the active user
        // from the database.
        commandDispose(container.getCommandLogin());
        commandDispose(container.getCommandPassword());
        commandDispose(container.getCommandPrivacy());
        container.removePropertyChangeListener(this);
        loadActiveUser();
    }

    private void saveProject(RequestUser.ResponseProject item, boolean isActive)
    {
        ContentValues contentValues = new ContentValues();
        // Maps one server project onto a Projects row. isActive marks the chosen project, and
        // startsOn and endsOn are stored as received, which updateProject later reads as seconds.
        contentValues.put("id", item.getProjectId());
        contentValues.put("identifier", item.getIdentifier());
        contentValues.put("name", item.getName());
        contentValues.put("isActive", isActive);
        contentValues.put("startsOn", item.getStartsOn());
        contentValues.put("endsOn", item.getEndsOn());
        contentValues.put("color1", item.getColor1());
        contentValues.put("color2", item.getColor2());
        contentValues.put("location", item.getLocation());
        contentValues.put("supportsGamification", item.getSupportsGamification());
        contentValues.put("supportsQRCode", item.getSupportsQRCode());

        _database.save("Projects", contentValues);
    }

    private void updateProject(ContainerProject container, ContentValues item)
    {
        // Every field is reset first, so a null item or a missing column never leaves values from
        // the previously loaded project.
        container.setProjectId(null);
        container.setIdentifier(null);
        container.setName(null);
        container.setLocation(null);
        container.setStartsOn(null);
        container.setEndsOn(null);
        container.setColor1(null);
        container.setColor2(null);
        container.setSupportsGamification(false);
        container.setSupportsQRCode(false);
        if (item != null)
        {
            container.setProjectId(item.getAsInteger("id"));
            container.setIdentifier(item.getAsString("identifier"));
            container.setName(item.getAsString("name"));
            container.setColor1(item.getAsString("color1"));
            container.setColor2(item.getAsString("color2"));
            container.setLocation(item.getAsString("location"));
            Integer timestampStart = item.getAsInteger("startsOn");
            // A zero or missing timestamp means no date. The 1000L factor makes the product a
            // long, for example 1600000000 seconds becomes Date(1600000000000L) without int
            // overflow.
            if (timestampStart != null && timestampStart != 0)
            {
                container.setStartsOn(new Date(timestampStart * 1000L));
            }
            Integer timestampEnd = item.getAsInteger("endsOn");
            if (timestampEnd != null && timestampEnd != 0)
            {
                container.setEndsOn(new Date(timestampEnd * 1000L));
            }
            container.setSupportsGamification(item.getAsBoolean("supportsGamification"));
            container.setSupportsQRCode(item.getAsBoolean("supportsQRCode"));
        }
    }

    private void unloadProjects(ContainerWizardProjects container)
    {

    }

    private void loadProjects(final ContainerWizardProjects container)
    {
        // Back and Home are rebuilt each time the project wizard loads, each after disposing the
        // previous command.
        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));
        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));
        ArrayList<ContentContainer> containers = new ArrayList<>();
        ArrayList<ContentValues> values = _database.select("Projects");
        // Each stored project becomes its own ContainerProject, filled from its row and
        // initialized before the wizard gets the list.
        for (ContentValues value : values)
        {
            ContainerProject projectContainer = new ContainerProject();
            containers.add(projectContainer);
            updateProject(projectContainer, value);
            initializeContainerAll(projectContainer);
        }
        // a single project is selected automatically
        if (containers.size() == 1)
        {
            // selectContainer marks this project active, authenticates the user and advances the
            // state, so with exactly one project the list is never shown. With no projects an
            // empty list is set.
            selectContainer((ContainerBase)containers.get(0));
        }
        else
        {
            container.setChildren(containers);
        }
    }

    /**
     * A profile is always loaded for the current user. Back and Home are rebuilt only during
     * onboarding, and Logout exists only afterwards (state 70). fromLoadContainer starts a
     * throttled server refresh once onboarding is done.
     */
    private void loadProfile(ContainerProfile container, boolean fromLoadContainer)
    {
        // The user id is set first so userBaseHandlerLoadUser loads this user's data. loadUser
        // with force false only fills metadata and questions when this container is already on top
        // of the stack.
        container.setUserId(_model.getUser().getUserId());
        userBaseHandlerLoadUser(container);
        loadUser(container, false);
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
        {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
        }
        if (_model.getUser().getState() == ContainerLogin.StateCompleted)
        {
            container.setCommandLogout(new RelayCommand(container, this));
        }
        // Privacy, Save and PhotoRemove are created on every load, whatever the state.
        container.setCommandPrivacy(new RelayCommand(container, this));
        container.setCommandSave(new RelayCommand(container, this));
        container.setCommandPhotoRemove(new RelayCommand(container, this));
        // Mirrors the user's busy flag, so a profile opened while a refresh or save is running
        // shows as loading.
        container.setIsLoading(_model.getUser().getIsLoading());
        if (fromLoadContainer && _model.getUser().getState() == ContainerLogin.StateCompleted)
        {
            loadMetadataOnline(container);
        }
        // The listener is added last, so the loading above does not trigger this handler's
        // property callbacks on the container.
        container.addPropertyChangeListener(this);
    }

    private void unloadProfile(ContainerProfile container)
    {
        // Only the current user's profile is torn down, and user id 0, the anonymous identity, is
        // skipped. Profiles of other users keep their commands and listener.
        if (container.getUserId() != _model.getUser().getUserId()) return;
        if (container.getUserId() == 0) return;
        container.removePropertyChangeListener(this);
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
        {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
        }
        commandDispose(container.getCommandLogout());
        commandDispose(container.getCommandPrivacy());
        commandDispose(container.getCommandSave());
        commandDispose(container.getCommandPhotoRemove());
        // After the commands are released, the container's data is reloaded from storage.
        userBaseHandlerLoadUser(container);
    }

    private void updateQuestionsForUser(ContainerUser container)
    {
        // The question list is built from the Questions table only once per container, when it is
        // still null. Later calls only recompute visibility on the existing question objects.
        if (container.getQuestions() == null)
        {
            ArrayList<ContainerUser.QuestionBase> children = new ArrayList<>();
            container.setQuestions(children);
            ArrayList<ContentValues> valueQuestions = _database.select("Questions");
            for (ContentValues valueQuestion : valueQuestions)
            {
                ContainerUser.QuestionBase question = null;
                String questionIdentifier = valueQuestion.getAsString("identifier");
                ArrayList<ContentValues> valueAnswersArray;
                // A typeId that matches none of the four cases leaves question null, and such rows
                // are skipped below.
                switch (valueQuestion.getAsInteger("typeId"))
                {
                    case Users.QuestionTypeIdText:
                        question = container.new QuestionText();
                        break;

                    case Users.QuestionTypeIdSelect:
                        question = container.new QuestionSelect();
                        ContainerUser.QuestionSelect questionSelect = (ContainerUser.QuestionSelect)question;
                        // Only the multi-select id gives Multi, and any other value gives Single.
                        // The date and input type choices below follow the same rule.
                        questionSelect.setType(valueQuestion.getAsInteger("selectTypeId") == Users.QuestionSelectTypeIdMulti ? Questions.selectTypes.Multi : Questions.selectTypes.Single);
                        ArrayList<ContainerUser.QuestionAnswer> answers = new ArrayList<>();
                        questionSelect.setAnswers(answers);
                        // Answers are looked up by their question identifier, quoted with
                        // sqlEscapeString so the identifier forms a safe SQL literal in the WHERE
                        // text.
                        valueAnswersArray = _database.select("QuestionsAnswers", "identifierQuestion=" + DatabaseUtils.sqlEscapeString(String.valueOf(questionIdentifier)));
                        for (ContentValues valueAnswer : valueAnswersArray)
                        {
                            ContainerUser.QuestionAnswer answer = container.new QuestionAnswer();
                            answers.add(answer);
                            answer.setIdentifier(valueAnswer.getAsString("identifier"));
                            answer.setText(valueAnswer.getAsString("text"));
                        }
                        break;

                    case Users.QuestionTypeIdDateTime:
                        question = container.new QuestionDateTime();
                        ContainerUser.QuestionDateTime questionDateTime = (ContainerUser.QuestionDateTime)question;
                        questionDateTime.setType(valueQuestion.getAsInteger("dateTypeId") == Users.QuestionDateTypeIdDateTime ? Questions.dateTimeTypes.DateTime : Questions.dateTimeTypes.Date);
                        break;

                    case Users.QuestionTypeIdInput:
                        question = container.new QuestionInput();
                        ContainerUser.QuestionInput questionInput = (ContainerUser.QuestionInput)question;
                        questionInput.setType(valueQuestion.getAsInteger("inputTypeId") == Users.QuestionInputTypeIdMulti ? Questions.inputTypes.Multi : Questions.inputTypes.Single);
                        int keyboardTypeId = valueQuestion.getAsInteger("keyboardTypeId");
                        // Unrecognised or unset keyboard type ids fall back to the default
                        // keyboard.
                        switch (keyboardTypeId)
                        {
                            case Users.QuestionKeyboardTypeIdNumbers: questionInput.setKeyboardType(Questions.keyboardTypes.Numbers); break;
                            case Users.QuestionKeyboardTypeIdMail: questionInput.setKeyboardType(Questions.keyboardTypes.Mail); break;
                            case Users.QuestionKeyboardTypeIdPhone: questionInput.setKeyboardType(Questions.keyboardTypes.Phone); break;
                            default:
                                questionInput.setKeyboardType(Questions.keyboardTypes.Default);
                                break;
                        }
                        break;
                }
                if (question != null)
                {
                    children.add(question);
                    question.setIdentifier(questionIdentifier);
                    // A missing isMandatory column counts as not mandatory.
                    question.setMandatory(valueQuestion.getAsBoolean("isMandatory") != null ? valueQuestion.getAsBoolean("isMandatory") : false);
                    question.setText(valueQuestion.getAsString("text"));
                    question.setCondition(valueQuestion.getAsString("condition"));
                }
            }
        }
        // a condition has the form "ID = a, b AND ID2 = c"; a question is visible only if
        // every part matches an answer of an earlier question
        boolean didChange = false;
        // Questions are visited in list order, and conditions only look at earlier indices. An
        // answer cleared in this pass is already seen as cleared by later questions that depend on
        // it.
        for (int i = 0; i < container.getQuestions().size(); i++)
        {
            ContainerUser.QuestionBase question = container.getQuestions().get(i);
            boolean isVisible = true;
            if (question.getCondition() != null && question.getCondition().length() > 0)
            {
                isVisible = false;
                String[] conditions = TextUtils.split(question.getCondition(), "AND");
                for (String condition : conditions)
                {
                    // Example: the condition "Q1 = a, b AND Q2 = c" is split into "Q1 = a, b " and
                    // " Q2 = c". The first part yields the identifier Q1 and the answers a and b
                    // after trimming.
                    String[] conditionSplit = TextUtils.split(condition, "=");
                    String questionIdentifier = conditionSplit[0].trim();
                    String[] conditionAnswersSplit = TextUtils.split(conditionSplit[1], ",");
                    for (int iter = 0; iter < conditionAnswersSplit.length; iter++)
                    {
                        conditionAnswersSplit[iter] = conditionAnswersSplit[iter].trim();
                    }
                    if (questionIdentifier.equals("BU"))
                    {
                        isVisible = false;
                        for (String conditionAnswer : conditionAnswersSplit)
                        {
                            if (conditionAnswer.equals(null))
                            {
                                isVisible = true;
                                break;
                            }
                        }
                        break;
                    }
                    isVisible = false;
                    // The referenced question must appear before the current one. Multi-select
                    // answers are stored joined by ###, so a stored "b###x" matches the answer b
                    // and the condition part holds.
                    for (int iter = 0; iter < i; iter++)
                    {
                        ContainerUser.QuestionBase conditionQuestion = container.getQuestions().get(iter);
                        if (questionIdentifier.equals(conditionQuestion.getIdentifier()))
                        {
                            String answerIdentifiers = container.getAnswerForQuestion(conditionQuestion.getIdentifier());
                            if (answerIdentifiers != null)
                            {
                                for (String answerIdentifier : TextUtils.split(answerIdentifiers, "###"))
                                {
                                    for (String conditionAnswer : conditionAnswersSplit)
                                    {
                                        if (conditionAnswer.equals(answerIdentifier))
                                        {
                                            isVisible = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isVisible)
                            {
                                break;
                            }
                        }
                    }
                    // The first condition part that fails hides the question, and the remaining
                    // parts are not checked.
                    if (!isVisible)
                    {
                        break;
                    }
                }
            }
            if (!isVisible)
            {
                if (container.getAnswerForQuestion(question.getIdentifier()) != null)
                {
                    // The listener is detached around the change, so clearing a hidden answer does
                    // not re-enter this method through propertyChange on "answers".
                    container.removePropertyChangeListener(this);
                    container.setAnswerForQuestion(null, question.getIdentifier());
                    container.addPropertyChangeListener(this);
                }
            }
            if (question.getIsVisible() != isVisible)
            {
                didChange = true;
                question.setIsVisible(isVisible);
            }
        }
        // setQuestions gets a new list holding the same question objects, so the container
        // receives a different list instance whenever any visibility flag changed.
        if (didChange)
        {
            container.setQuestions(new ArrayList<>(container.getQuestions()));
        }
    }

    private void loadUser(ContainerUser container, boolean force)
    {
        // Without force, only the container on top of the stack is filled. Detached profiles built
        // for uploads therefore call this with force true.
        if (!force && _model.getOpenedContainers().peek() != container) return;
        ArrayList<ContainerUser.Metadata> children = new ArrayList<>();
        // The metadata list is rebuilt from the Metadatas table on every call and holds only ids
        // and names. updateQuestionsForUser then builds or refreshes the questions.
        ArrayList<ContentValues> values = _database.select("Metadatas");
        for (ContentValues value : values)
        {
            ContainerUser.Metadata metadata = container.new Metadata();
            children.add(metadata);
            metadata.setId(value.getAsInteger("id"));
            metadata.setName(value.getAsString("name"));
        }
        container.setMetadatas(children);
        updateQuestionsForUser(container);
    }

    private void loadHelp(ContainerHelp container)
    {
        // Help gets commands only during onboarding. relayCommandCanExecute disables Back and Home
        // there, so Next, which advances the state, is the only way on.
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
        {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
            container.setCommandNext(new RelayCommand(container, this));
        }
    }

    private void unloadHelp(ContainerHelp container)
    {
        // Applies the same onboarding check as loadHelp, so commands are disposed only in the case
        // where loadHelp created them.
        if (_model.getUser().getState() != ContainerLogin.StateCompleted)
        {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
            commandDispose(container.getCommandNext());
        }
    }

    private void loadSynchronization(ContainerSynchronization container)
    {
        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));
        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));
        // The refresh request is queued before the counters are set and the listener is attached.
        // The total is the queue size at this moment, so this request and any already pending are
        // each counted once.
        RequestUser request = new RequestUser();
        _model.getRequests().add(request);
        _synchronizationActive = container;
        container.setCountItemsTotal(_model.getRequests().size());
        _synchronizationActive.setCountItemsDone(0);
        // From here on, adds to the queue raise the total and removals raise the done count. An
        // empty queue schedules the end of this step.
        _model.getRequests().addListener(this);
    }

    private void unloadSynchronization(ContainerSynchronization container)
    {
        commandDispose(container.getCommandBack());
        commandDispose(container.getCommandHome());
        // Stopping the listener and clearing the active field also makes a pending completion
        // callback do nothing, because it checks the field.
        _model.getRequests().removeListener(this);
        _synchronizationActive = null;
    }

    private void loadWebsite(ContainerWebsite container)
    {
        if (!container.getIsPersonalized()) return;
        String path = container.getPath();
        if (path == null) return;
        // Any earlier user parameter is cut off together with the character before it and
        // everything after. For example page?x=1&u=7&p=9 becomes page?x=1 before the new
        // parameters are added.
        int indexPath = path.indexOf(PersonalizedWebsiteKeyUser + "=");
        if (indexPath >= 0)
        {
            path = path.substring(0, indexPath - 1);
        }
        // The user parameter joins with ? or &, depending on whether the path already has a query.
        // The project parameter always follows with &. Missing identifiers are sent as 0.
        path = path + String.format("%s%s=%s",
                path.contains("?") ? "&" : "?",
                PersonalizedWebsiteKeyUser,
                _model.getUser().getIdentifier() != null && _model.getUser().getIdentifier().length() > 0 ? _model.getUser().getIdentifier() : "0");
        path = path + String.format("&%s=%s",
                PersonalizedWebsiteKeyProject,
                _model.getProject().getIdentifier() != null && _model.getProject().getIdentifier().length() > 0 ? _model.getProject().getIdentifier() : "0");
        container.setPath(path);
    }

    private void updateAgreement(ContainerAgreement container)
    {
        if (container.getMetadataId() == null) return;
        // Only the exact string 1 counts as agreed, and null or any other value counts as not
        // agreed. The listener is removed so this programmatic change does not fire
        // propertyChange, which would save and upload the value again.
        boolean didListen = container.isListener(this);
        container.removePropertyChangeListener(this);
        String value = _model.getUser().getValueForMetadata(container.getMetadataId());
        container.setHasAgreed("1".equals(value));
        // The listener is restored only if it was attached before. On the first load from
        // loadContainer it is attached afterwards instead.
        if (didListen) container.addPropertyChangeListener(this);
    }

    private void updateSignature(ContainerSignature container)
    {
        if (container.getMetadataId() == null) return;
        boolean didListen = container.isListener(this);
        container.removePropertyChangeListener(this);
        // Follows the same listener-suspending pattern as updateAgreement, so showing the stored
        // text is not treated as a user edit.
        container.setText(_model.getUser().getValueForMetadata(container.getMetadataId()));
        if (didListen) container.addPropertyChangeListener(this);
    }

    @Override
    protected void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        // Wizard Back and Skip are set up before the type branches, so every wizard screen has
        // them whatever else it gets.
        if (container instanceof ContainerWizardBase)
        {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));
            ((ContainerWizardBase)container).setCommandSkip(new RelayCommand(container, this));
        }
        if (container instanceof ContainerWizardTerms || container instanceof ContainerWizardPrivacy)
        {
            ((ContainerWizardBase)container).setCommandNext(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerPassword)
        {
            ContainerPassword containerPassword = (ContainerPassword)container;
            commandDispose(containerPassword.getCommandBack());
            containerPassword.setCommandBack(new RelayCommand(containerPassword, this));
            containerPassword.setCommandReset(new RelayCommand(containerPassword, this));
        }
        else if (container instanceof ContainerLogin)
        {
            // Only the first matching branch runs. ContainerPassword is tested before
            // ContainerLogin, and ContainerProfile, which is also a ContainerUser, before
            // ContainerUser, so a profile gets loadProfile rather than plain loadUser.
            loadLogin((ContainerLogin)container);
        }
        else if (container instanceof ContainerWizardProjects)
        {
            loadProjects((ContainerWizardProjects)container);
        }
        else if (container instanceof ContainerProfile)
        {
            loadProfile((ContainerProfile)container, true);
        }
        else if (container instanceof ContainerUser)
        {
            ContainerUser containerUser = (ContainerUser)container;
            loadUser(containerUser, false);
        }
        else if (container instanceof ContainerHelp)
        {
            loadHelp((ContainerHelp)container);
        }
        else if (container instanceof ContainerSynchronization)
        {
            loadSynchronization((ContainerSynchronization)container);
        }
        else if (container instanceof ContainerWebsite)
        {
            loadWebsite((ContainerWebsite)container);
        }
        else if (container instanceof ContainerDashboard)
        {
            ContainerDashboard containerDashboard = (ContainerDashboard)container;
            commandDispose(containerDashboard.getCommandQRCode());
            containerDashboard.setCommandQRCode(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerAgreement)
        {
            updateAgreement((ContainerAgreement)container);
            // updateAgreement runs before this listener is attached, so loading the stored value
            // raises no change event here.
            container.addPropertyChangeListener(this);
        }
        else if (container instanceof ContainerSignature)
        {
            ContainerSignature containerSignature = (ContainerSignature)container;
            // The Save command is created before updateSignature, which shows the stored text, so
            // its enabled state compares against a filled field.
            containerSignature.setCommandSave(new RelayCommand(containerSignature, this));
            updateSignature((ContainerSignature)container);
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        // Mirrors loadContainer branch for branch. Plain ContainerUser screens have no branch
        // because loading them created no commands.
        if (container instanceof ContainerWizardBase)
        {
            commandDispose(container.getCommandBack());
            commandDispose(((ContainerWizardBase)container).getCommandSkip());
        }
        if (container instanceof ContainerWizardTerms || container instanceof ContainerWizardPrivacy)
        {
            commandDispose(((ContainerWizardBase)container).getCommandNext());
        }
        else if (container instanceof ContainerPassword)
        {
            ContainerPassword containerPassword = (ContainerPassword)container;
            commandDispose(containerPassword.getCommandBack());
            commandDispose(containerPassword.getCommandReset());
        }
        else if (container instanceof ContainerLogin)
        {
            unloadLogin((ContainerLogin)container);
        }
        else if (container instanceof ContainerWizardProjects)
        {
            unloadProjects((ContainerWizardProjects)container);
        }
        else if (container instanceof ContainerProfile)
        {
            unloadProfile((ContainerProfile)container);
        }
        else if (container instanceof ContainerHelp)
        {
            unloadHelp((ContainerHelp)container);
        }
        else if (container instanceof ContainerSynchronization)
        {
            unloadSynchronization((ContainerSynchronization)container);
        }
        else if (container instanceof ContainerWebsite)
        {
            unloadWebsite((ContainerWebsite)container);
        }
        else if (container instanceof ContainerDashboard)
        {
            ContainerDashboard containerDashboard = (ContainerDashboard)container;
            commandDispose(containerDashboard.getCommandQRCode());
            // The generated QR bitmap is dropped with the screen, so reopening the dashboard
            // requires executing the QR command again.
            containerDashboard.setImageQRCode(null);
        }
        else if (container instanceof ContainerAgreement)
        {
            container.removePropertyChangeListener(this);
        }
        else if (container instanceof ContainerSignature)
        {
            ContainerSignature containerSignature = (ContainerSignature)container;
            commandDispose(containerSignature.getCommandSave());
        }
    }

    @Override
    public boolean canSelectContainer(ContainerBase container)
    {
        // Projects are always selectable from this handler. Every other container type is decided
        // by the base class.
        if (container instanceof ContainerProject) return true;
        return super.canSelectContainer(container);
    }

    @Override
    public boolean selectContainer(ContainerBase containerRaw)
    {
        if (containerRaw instanceof ContainerProject)
        {
            ContainerProject container = (ContainerProject)containerRaw;
            // The row is rewritten with isActive true. Login stored all projects as inactive, so
            // after the first selection exactly one row is active.
            ArrayList<ContentValues> values = _database.select("Projects", "id=" + container.getProjectId());
            if (values.size() > 0)
            {
                ContentValues value = values.get(0);
                value.put("isActive", true);
                _database.save("Projects", value, "id=" + container.getProjectId());
                loadActiveProject();
                // The user counts as authenticated only from project selection on, not when the
                // login response arrives. handleNextUserState then moves StateProjects to
                // StateSync.
                _model.getUser().setIsAuthenticated(true);
                handleNextUserState();
            }
            // Returns true for any project container, even when no row matches its id.
            return true;
        }
        return super.selectContainer(containerRaw);
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();
        // Resuming runs a throttled refresh of the user data, then reopens the screen that matches
        // the persisted state.
        loadMetadataOnline(null);
        handleUserState();
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object value)
    {
        ContainerBase containerBase = (ContainerBase)command.getObject();
        // Skip is always enabled on every wizard. What it does is decided in relayCommandExecute.
        if (containerBase instanceof ContainerWizardBase && command == ((ContainerWizardBase)containerBase).getCommandSkip())
        {
            return true;
        }
        if (containerBase instanceof ContainerWizardTerms || containerBase instanceof ContainerWizardPrivacy)
        {
            if (command == ((ContainerWizardBase)command.getObject()).getCommandNext())
            {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerPassword)
        {
            ContainerPassword container = (ContainerPassword)command.getObject();
            if (command == container.getCommandReset())
            {
                // Reset needs a non-empty mail address and no request already running on the
                // screen.
                if (container.getIsLoading()) return false;
                if (container.getMail() == null || container.getMail().length() == 0) return false;
                return true;
            }
            else if (command == container.getCommandBack())
            {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerLogin)
        {
            ContainerLogin container = (ContainerLogin)command.getObject();
            if (command == container.getCommandLogin())
            {
                // Login, Password and Privacy only act on the model's own user container. They are
                // disabled while a login is running, and Login also needs both fields filled.
                if (container != _model.getUser()) return false;
                if (container.getIsAuthenticating()) return false;
                if (container.getLoginPassword() == null || container.getLoginPassword().length() == 0) return false;
                if (container.getLoginName() == null || container.getLoginName().length() == 0) return false;
                return true;
            }
            else if (command == container.getCommandPassword())
            {
                if (container != _model.getUser()) return false;
                return !container.getIsAuthenticating();
            }
            else if (command == container.getCommandPrivacy())
            {
                if (container != _model.getUser()) return false;
                return !container.getIsAuthenticating();
            }
        }
        else if (command.getObject() instanceof ContainerProfile)
        {
            ContainerProfile container = (ContainerProfile)command.getObject();
            if (command == container.getCommandPrivacy())
            {
                return true;
            }
            else if (command == container.getCommandSave())
            {
                return true;
            }
            else if (command == container.getCommandLogout())
            {
                // Logout is offered only after onboarding has completed.
                return _model.getUser().getState() == ContainerLogin.StateCompleted;
            }
            else if (command == container.getCommandPhotoRemove())
            {
                // Photo removal is enabled for either an image picked but not yet uploaded or a
                // photo already stored.
                return container.getPhotoImage() != null || container.getPhoto() != null;
            }
        }
        else if (command.getObject() instanceof ContainerHelp)
        {
            ContainerHelp container = (ContainerHelp)command.getObject();
            if (command == container.getCommandBack())
            {
                // During onboarding, help cannot be left through Back or Home, only through Next.
                return false;
            }
            else if (command == container.getCommandHome())
            {
                return false;
            }
            else if (command == container.getCommandNext())
            {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerDashboard)
        {
            ContainerDashboard container = (ContainerDashboard)command.getObject();
            if (command == container.getCommandQRCode())
            {
                // The QR button needs the active project to support QR codes and a non-empty QR
                // metadata value for the user.
                if (!_model.getProject().getSupportsQRCode()) return false;
                String qrCode = _model.getUser().getValueForMetadata(Users.MetadataQRCode);
                return qrCode != null && qrCode.length() > 0;
            }
        }
        else if (command.getObject() instanceof ContainerSignature)
        {
            ContainerSignature container = (ContainerSignature)command.getObject();
            if (command == container.getCommandSave())
            {
                if (container.getMetadataId() == null) return false;
                String oldValue = _model.getUser().getValueForMetadata(container.getMetadataId());
                String newValue = container.getText();
                // Save is enabled only when the text differs from the stored value. Stored abc
                // with abc gives false; stored null with an empty text gives true.
                if (oldValue == null && newValue == null) return false;
                return oldValue == null || newValue == null || !oldValue.equals(newValue);
            }
        }
        return super.relayCommandCanExecute(command, value);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object value)
    {
        // The base class acts first. The Skip check below is a separate if, so the type chain
        // after it still runs for the same command.
        super.relayCommandExecute(command, value);
        ContainerBase container = (ContainerBase)command.getObject();
        if (command.getObject() instanceof ContainerWizardBase && command == ((ContainerWizardBase)command.getObject()).getCommandSkip())
        {
            // Terms and privacy cannot be skipped. Skip only shows a dialog and the state stays
            // unchanged. On other wizards Skip advances like completing the step.
            if (command.getObject() instanceof ContainerWizardTerms)
            {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.WizardTermsDisagreeDialogTitle)
                        .setMessage(R.string.WizardTermsDisagreeDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
            }
            else if (command.getObject() instanceof ContainerWizardPrivacy)
            {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.WizardPrivacyDisagreeDialogTitle)
                        .setMessage(R.string.WizardPrivacyDisagreeDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
            }
            else
            {
                handleNextUserState();
            }
        }
        if (container instanceof ContainerWizardTerms || container instanceof ContainerWizardPrivacy)
        {
            if (command == ((ContainerWizardBase)command.getObject()).getCommandNext())
            {
                // Once the flow has reached the profile step or completed, Next just closes the
                // terms or privacy screen without changing state.
                if (_model.getUser().getState() == ContainerLogin.StateProfile || _model.getUser().getState() == ContainerLogin.StateCompleted)
                {
                    _model.getOpenedContainers().pop();
                }
                else
                {
                    if (container instanceof ContainerWizardPrivacy)
                    {
                        SharedPreferences preferences = getContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                        // commit writes synchronously, so the first-start flag is stored before
                        // the state advances.
                        preferences.edit().putBoolean(UserDefaultsKeyIsFirstStart, false).commit();
                    }
                    handleNextUserState();
                }
            }
        }
        else if (command.getObject() instanceof ContainerPassword)
        {
            ContainerPassword containerPassword = (ContainerPassword)command.getObject();
            if (command == containerPassword.getCommandReset())
            {
                RequestPassword request = new RequestPassword();
                request.setMail(containerPassword.getMail());
                _model.getRequests().add(request);
                // The confirmation dialog appears as soon as the request is queued, without
                // waiting for a response. Back is then executed to return to the login step.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.PasswordResetDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();
                containerPassword.getCommandBack().execute(null);
            }
            else if (command == containerPassword.getCommandBack())
            {
                // Back from the password screen sets the state to StateLogin and saves it. It pops
                // the screen if it is on top, and handleUserState reopens login if that is not
                // already on top.
                _model.getUser().setState(ContainerLogin.StateLogin);
                userBaseHandlerSaveUser(_model.getUser());
                if (_model.getOpenedContainers().peek() instanceof ContainerPassword)
                {
                    _model.getOpenedContainers().pop();
                }
                handleUserState();
            }
        }
        else if (command.getObject() instanceof ContainerLogin)
        {
            ContainerLogin containerLogin = (ContainerLogin)command.getObject();
            if (command == containerLogin.getCommandLogin())
            {
                loginActiveUser();
            }
            else if (command == containerLogin.getCommandPassword())
            {
                // The state is saved before handleUserState opens the password screen, so a
                // restart resumes there.
                _model.getUser().setState(ContainerLogin.StatePassword);
                userBaseHandlerSaveUser(_model.getUser());
                handleUserState();
            }
            else if (command == containerLogin.getCommandPrivacy())
            {
                openPrivacy();
            }
        }
        else if (command.getObject() instanceof ContainerProfile)
        {
            ContainerProfile containerProfile = (ContainerProfile)command.getObject();
            if (command == containerProfile.getCommandPrivacy())
            {
                openPrivacy();
            }
            else if (command == containerProfile.getCommandSave())
            {
                // Save starts the upload pipeline at its first stage. That stage skips itself when
                // no new image was picked.
                handleProfileUpdateWithState(containerProfile, ProfileUpdateStateUploadResource);
            }
            else if (command == containerProfile.getCommandLogout())
            {
                // The tag tells onClick which dialog answered. Both buttons report to this
                // handler.
                _alertViewCurrent = AlertViewTagLogout;
                new AlertDialog.Builder(getContext())
                        .setMessage(getContext().getResources().getString(R.string.ProfileLogoutConfirmText))
                        .setPositiveButton(getContext().getResources().getString(R.string.Logout), this)
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), this)
                        .show();
            }
            else if (command == containerProfile.getCommandPhotoRemove())
            {
                // Removal only clears the container. The server sees the change on the next Save,
                // which sends the photo field in the metadata stage.
                containerProfile.setPhotoImage(null);
                containerProfile.setPhoto(null);
            }
        }
        else if (command.getObject() instanceof ContainerHelp)
        {
            if (command == ((ContainerHelp)command.getObject()).getCommandNext())
            {
                handleNextUserState();
            }
        }
        else if (command.getObject() instanceof ContainerDashboard)
        {
            ContainerDashboard containerDashboard = (ContainerDashboard)container;
            if (command == containerDashboard.getCommandQRCode())
            {
                ArrayList<String> stringsRaw = new ArrayList<>();
                stringsRaw.add(_model.getUser().getValueForMetadata(Users.MetadataQRCode));
                // Values are trimmed, and null or blank ones are removed. Walking from the end
                // keeps removals from shifting entries not yet visited, and if nothing remains no
                // image is made.
                for (int i = stringsRaw.size() - 1; i >= 0; i--)
                {
                    String string = stringsRaw.get(i);
                    if (string != null) string = string.trim();
                    if (string == null || string.length() == 0)
                    {
                        stringsRaw.remove(i);
                    }
                    else
                    {
                        stringsRaw.set(i, string);
                    }
                }
                if (stringsRaw.size() == 0) return;
                String content = TextUtils.join(";", stringsRaw);
                // The bitmap size comes from the command parameter when it is an Integer,
                // otherwise 0. If encoding throws, the method returns and no QR image is set.
                int size = value instanceof Integer ? (Integer) value : 0;
                BitMatrix qrResult;
                try
                {
                    qrResult = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, null);
                }
                catch (Exception e)
                {
                    return;
                }
                int width = qrResult.getWidth();
                int height = qrResult.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++)
                {
                    // The pixel array is row-major with set modules black and the rest white. With
                    // width 3, the module at x 2 and y 1 goes to index 5.
                    int offset = y * width;
                    for (int x = 0; x < width; x++)
                    {
                        pixels[offset + x] = qrResult.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.setPixels(pixels, 0, width, 0, 0, width, height);
                containerDashboard.setImageQRCode(image);
            }
        }
        else if (command.getObject() instanceof ContainerSignature)
        {
            ContainerSignature containerSignature = (ContainerSignature)command.getObject();
            if (command == containerSignature.getCommandSave())
            {
                // The metadata value is stored and saved locally first. A detached profile is then
                // built and filled with force true, so the full user data goes through the same
                // pipeline as a profile Save, including its state advance during onboarding.
                _model.getUser().setValueForMetadata(containerSignature.getText(), containerSignature.getMetadataId());
                userBaseHandlerSaveUser(_model.getUser());
                ContainerProfile profile = new ContainerProfile();
                loadProfile(profile, false);
                profile.removePropertyChangeListener(this);
                loadUser(profile, true);
                handleProfileUpdateWithState(profile, ProfileUpdateStateUploadResource);
            }
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object value)
    {
        super.observableCollectionDidAddObject(collection, value);

        // While a synchronization screen is active, each newly queued request raises its total.
        // This matches the done count raised on removal.
        if (collection == _model.getRequests())
        {
            if (_synchronizationActive != null)
            {
                _synchronizationActive.setCountItemsTotal(_synchronizationActive.getCountItemsTotal() + 1);
            }
        }
        else if (collection == _model.getCompletedRequests())
        {
            if (value instanceof RequestLogin)
            {
                // Each completed request is removed from the completed collection when handled, so
                // it is processed only once.
                collection.remove(value);
                RequestLogin request = (RequestLogin)value;
                ContainerProfile containerProfile = (ContainerProfile)request.getContext();
                if (containerProfile != null)
                {
                    containerProfile.setIsLoading(false);
                }
                _model.getUser().setIsLoading(false);
                _model.getUser().setIsAuthenticating(false);
                if (request.getResponse() != null)
                {
                    if (request.getResponse() instanceof RequestUser.ResponseUser)
                    {
                        // The local tables are wiped as soon as a user response arrives, before
                        // the status is checked.
                        _database.reset();
                        RequestUser.ResponseUser response = (RequestUser.ResponseUser)request.getResponse();
                        // Login succeeds only with status 0 and at least one project. Projects are
                        // stored inactive, and handleNextUserState moves on to the project step,
                        // where a single project is picked automatically.
                        if (response.getStatusCode() == 0 && response.getProjects() != null && response.getProjects().size() > 0)
                        {
                            _model.getUser().removePropertyChangeListener(this);
                            _model.getUser().setUserId(response.getUserId());
                            _model.getUser().setIdentifier(response.getIdentifier());
                            for (RequestUser.ResponseProject responseProjectRaw : response.getProjects())
                            {
                                saveProject(responseProjectRaw, false);
                            }
                            handleNextUserState();
                        }
                        else
                        {
                            Toast.makeText(getContext(), R.string.LoginDataWrongText, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getContext(), R.string.LoginDataWrongText, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // A null response means the server could not be reached, which gets its own
                    // message apart from wrong credentials.
                    Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG).show();
                }
            }
            else if (value instanceof RequestUser || value instanceof RequestUserUpdate)
            {
                collection.remove(value);
                // The completion time is saved in seconds for loadMetadataOnline's throttle,
                // whether or not the response is usable.
                String timestamp = String.valueOf((int) (new Date().getTime() / 1000));
                baseHandlerSettingsSave(SettingsKeyLastTimestamp, timestamp);
                ArrayList<ContainerProfile> containerProfiles = this.getVisibleContainersOfClass(ContainerProfile.class);
                _model.getUser().setIsLoading(false);
                for (ContainerProfile containerProfile : containerProfiles)
                {
                    if (containerProfile.getUserId() == _model.getUser().getUserId())
                    {
                        containerProfile.setIsLoading(false);
                    }
                }
                RequestBase request = (RequestBase)value;
                if (request.getResponse() instanceof RequestUser.ResponseUser)
                {
                    RequestUser.ResponseUser response = (RequestUser.ResponseUser)request.getResponse();
                    // Status 1 or 2 logs the user out, which wipes local data and restarts the
                    // flow. Any other status refreshes the stored data.
                    if ((int)response.getStatusCode() == 1 || (int)response.getStatusCode() == 2)
                    {
                        logoutActiveUser();
                    }
                    else
                    {
                        // Metadatas, Questions and QuestionsAnswers are replaced as a whole.
                        // Containers that already built their question list keep it, because
                        // updateQuestionsForUser builds the list only when it is null.
                        _database.remove("Metadatas");
                        for (RequestUser.ResponseMetadata metadata : response.getMetadatas())
                        {
                            ContentValues contentValue = new ContentValues();
                            contentValue.put("id", metadata.getId());
                            contentValue.put("name", metadata.getName());
                            _database.save("Metadatas", contentValue);
                        }
                        _database.remove("Questions");
                        _database.remove("QuestionsAnswers");
                        for (RequestUser.ResponseQuestion question : response.getQuestions())
                        {
                            ContentValues questionValue = new ContentValues();
                            questionValue.put("identifier", question.getIdentifier());
                            questionValue.put("isMandatory", question.isMandatory());
                            questionValue.put("text", question.getText());
                            questionValue.put("typeId", question.getTypeId());
                            questionValue.put("condition", question.getCondition());
                            // Optional type ids are stored only when positive, so a missing or
                            // zero id leaves the column absent for updateQuestionsForUser.
                            if (question.getSelectTypeId() != null && question.getSelectTypeId() > 0)
                                questionValue.put("selectTypeId", question.getSelectTypeId());
                            if (question.getDateTypeId() != null && question.getDateTypeId() > 0)
                                questionValue.put("dateTypeId", question.getDateTypeId());
                            if (question.getKeyboardTypeId() != null && question.getKeyboardTypeId() > 0)
                                questionValue.put("keyboardTypeId", question.getKeyboardTypeId());
                            if (question.getInputTypeId() != null && question.getInputTypeId() > 0)
                                questionValue.put("inputTypeId", question.getInputTypeId());
                            _database.save("Questions", questionValue);
                            if (question.getAnswers() != null)
                            {
                                for (RequestUser.ResponseQuestionAnswer answer : question.getAnswers())
                                {
                                    ContentValues answerValue = new ContentValues();
                                    answerValue.put("identifier", answer.getIdentifier());
                                    answerValue.put("text", answer.getText());
                                    answerValue.put("identifierQuestion", question.getIdentifier());
                                    _database.save("QuestionsAnswers", answerValue);
                                }
                            }
                        }
                        userBaseHandlerCopyUser(response, _model.getUser());
                        userBaseHandlerSaveUser(_model.getUser());
                        _database.remove("Projects");
                        for (RequestUser.ResponseProject responseProjectRaw : response.getProjects())
                        {
                            // The project list is rewritten, and only the row whose id matches the
                            // project currently loaded in the model stays active.
                            saveProject(responseProjectRaw, responseProjectRaw.getProjectId() == _model.getProject().getProjectId());
                        }
                        loadActiveProject();
                        // The refreshed user may carry a new photo, so the download check runs
                        // again. Visible profiles, agreements and signatures then reload from the
                        // updated user.
                        downloadPhoto();
                        for (ContainerProfile containerProfile : containerProfiles)
                        {
                            userBaseHandlerLoadUser(containerProfile);
                        }
                        for (ContainerAgreement container : this.getVisibleContainersOfClass(ContainerAgreement.class))
                        {
                            updateAgreement(container);
                        }
                        for (ContainerSignature container : this.getVisibleContainersOfClass(ContainerSignature.class))
                        {
                            updateSignature(container);
                        }
                        if (request instanceof RequestUserUpdate)
                        {
                            // Only a profile update moves its pipeline on to the completed stage.
                            // A plain refresh ends here.
                            handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadCompleted);
                        }
                    }
                }
                else if (request instanceof RequestUserUpdate)
                {
                    handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadFailed);
                }
            }
            else if (value instanceof RequestResourceUpload)
            {
                RequestResourceUpload request = (RequestResourceUpload)value;
                // Only uploads this handler queued, and therefore listens to, are handled. Others
                // stay in the completed collection for their own listeners.
                if (!request.isListener(this)) return;
                collection.remove(request);
                if (request.getResponse() instanceof FTResponseResource)
                {
                    if (request.getContext() instanceof ContainerProfile)
                    {
                        ContentResource resource = resourceJalreDorToContent((FTResponseResource)request.getResponse());
                        // The uploaded local file is moved onto the path that belongs to the
                        // returned resource, replacing any file already there, so no download is
                        // needed for it.
                        File fileExport = new File(resource.getValue());
                        if (fileExport.exists()) fileExport.delete();
                        request.getUploadPath().renameTo(fileExport);
                        _model.getUser().setPhoto(resource);
                        for (ContainerProfile containerProfile : this.<ContainerProfile>getVisibleContainersOfClass(ContainerProfile.class))
                        {
                            if (containerProfile.getUserId() == request.getUserId())
                            {
                                containerProfile.setPhoto(_model.getUser().getPhoto());
                            }
                        }
                        // With the resource stored, the pipeline continues with the metadata
                        // upload for the same profile container.
                        handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadMetadata);
                    }
                }
                else
                {
                    handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadFailed);
                }
            }
            else if (value instanceof RequestResource)
            {
                RequestResource request = (RequestResource)value;
                if (!request.isListener(this)) return;
                collection.remove(value);
                // Matching profiles are told that Photo changed only for a successful response
                // that names a user id.
                if (request.getUserId() != null && request.getResponse() != null && request.getResponse().getStatusCode() == 0)
                {
                    for (ContainerProfile containerProfile : this.<ContainerProfile>getVisibleContainersOfClass(ContainerProfile.class))
                    {
                        if (containerProfile.getUserId() == request.getUserId())
                        {
                            containerProfile.notify("Photo");
                        }
                    }
                }
                // The download flag is cleared on every outcome, so a later downloadPhoto call can
                // try again.
                _isDownloadingPhoto = false;
            }
        }
    }

    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object value)
    {
        super.observableCollectionDidRemoveObject(collection, value);

        // Every request leaving the queue counts as done, whether it succeeded or not, while a
        // synchronization screen is active.
        if (collection == _model.getRequests())
        {
            if (_synchronizationActive != null)
            {
                _synchronizationActive.setCountItemsDone(_synchronizationActive.getCountItemsDone() + 1);
                if (_model.getRequests().size() == 0)
                {
                    // A pending callback is cancelled first, so only the latest moment the queue
                    // ran empty counts. new Handler() posts to the looper of the calling thread.
                    if (_synchronizationCompleteTimer != null) _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                    _synchronizationCompleteTimer = new Handler();
                    _synchronizationCompleteTimer.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                            _synchronizationCompleteTimer = null;
                            // After the three-second delay the queue must still be empty and the
                            // step still active. Requests queued in the meantime postpone the move
                            // from StateSync to StatePush until they finish.
                            if (_synchronizationActive != null && _model.getRequests().size() == 0)
                            {
                                _synchronizationActive = null;
                                handleNextUserState();
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase value)
    {
        super.stackDidPushObject(stack, value);

        // Dashboard, users and messages screens pushed before authentication are popped again, and
        // the login screen is opened in their place.
        if (!_model.getUser().getIsAuthenticated())
        {
            if (value instanceof ContainerDashboard || value instanceof ContainerUsers || value instanceof ContainerMessages)
            {
                _model.getOpenedContainers().pop();
                _model.getUser().getCommandSelect().execute(_model.getUser());
            }
        }
        else
        {
            if (!_model.getUser().getIsAuthenticated() && (value instanceof ContainerUsers || value instanceof ContainerMessages))
            {
                _model.getOpenedContainers().pop();
                Toast.makeText(getContext(), R.string.LoginNotApproved, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Property events can still arrive when the model is gone, and they are ignored then.
        if (_model == null) return;
        if (event.getSource() instanceof ContainerLogin)
        {
            ContainerLogin container = (ContainerLogin)event.getSource();
            // Any change on a login container re-evaluates whether Login may run, for example once
            // both fields become non-empty.
            if (container.getCommandLogin() != null)
            {
                ((RelayCommand)container.getCommandLogin()).trigerCanExecuteChanged();
            }
        }
        else if (event.getSource() instanceof ContainerProfile)
        {
            ContainerProfile container = (ContainerProfile)event.getSource();
            // Changed answers can show or hide dependent questions. Every profile change
            // re-evaluates the Save command.
            if (event.getPropertyName().equals("answers"))
            {
                updateQuestionsForUser(container);
            }
            if (container.getCommandSave() != null)
            {
                ((RelayCommand)container.getCommandSave()).trigerCanExecuteChanged();
            }
        }
        else if (event.getSource() instanceof ContainerAgreement)
        {
            if (event.getPropertyName().equals("hasAgreed"))
            {
                ContainerAgreement container = (ContainerAgreement) event.getSource();
                if (container.getMetadataId() == null) return;
                // Agreement is stored as the metadata strings 1 or 0, saved locally, then uploaded
                // through a detached profile in the same way as a signature save.
                _model.getUser().setValueForMetadata(container.getHasAgreed() ? "1" : "0", container.getMetadataId());
                userBaseHandlerSaveUser(_model.getUser());
                ContainerProfile profile = new ContainerProfile();
                loadProfile(profile, false);
                profile.removePropertyChangeListener(this);
                loadUser(profile, true);
                handleProfileUpdateWithState(profile, ProfileUpdateStateUploadResource);
            }
        }
    }

    /**
     * Stages of the profile upload pipeline in handleProfileUpdateWithState. Each value only
     * selects a stage, and stages chain from resource upload to metadata upload to completed or
     * failed.
     */
    private final int ProfileUpdateStateUploadResource = 0;
    private final int ProfileUpdateStateUploadMetadata = 1;
    private final int ProfileUpdateStateUploadCompleted = 2;
    private final int ProfileUpdateStateUploadFailed = 3;

    /**
     * Query parameter names that loadWebsite appends to personalized pages, carrying the user and
     * project identifiers.
     */
    private final String PersonalizedWebsiteKeyUser = "u";
    private final String PersonalizedWebsiteKeyProject = "p";

    /**
     * Tag for the logout confirmation dialog, kept in _alertViewCurrent while that dialog is open.
     */
    private final int AlertViewTagLogout = 2;

    /**
     * Tells onClick which dialog answered. It is reset to 0 after a click, except that Cancel on
     * the logout dialog returns before the reset and leaves the tag set.
     */
    private int _alertViewCurrent = 0;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (_alertViewCurrent == AlertViewTagLogout)
        {
            // -1 is DialogInterface.BUTTON_POSITIVE, the Logout button, and only that button logs
            // out.
            if (which == -1)
            {
                logoutActiveUser();
            }
            else
            {
                return;
            }
        }
        _alertViewCurrent = 0;
    }

    /**
     * There is nothing to release here, because loadWebsite only rewrites the container's path and
     * attaches no commands or listeners.
     */
    private void unloadWebsite(ContainerWebsite container)
    {

    }
}
