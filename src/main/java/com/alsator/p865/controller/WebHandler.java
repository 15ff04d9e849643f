package com.alsator.p865.controller;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestBaseFile;
import com.alsator.p865.valueObjects.RequestContacts;
import com.alsator.p865.valueObjects.RequestEvent;
import com.alsator.p865.valueObjects.RequestEvents;
import com.alsator.p865.valueObjects.RequestGames;
import com.alsator.p865.valueObjects.RequestLike;
import com.alsator.p865.valueObjects.RequestLikes;
import com.alsator.p865.valueObjects.RequestList;
import com.alsator.p865.valueObjects.RequestMessage;
import com.alsator.p865.valueObjects.RequestMessages;
import com.alsator.p865.valueObjects.RequestPictures;
import com.alsator.p865.valueObjects.RequestProjectPackage;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResources;
import com.alsator.p865.valueObjects.RequestShares;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUsers;
import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;

import jalredor.FTMessage;
import jalredor.FTMessageConverter;
import jalredor.FTMessageConverterDataSource;
import jalredor.FTRequest;
import jalredor.FTResponse;

import java.io.File;

/**
 * Sends queued requests one at a time, oldest first, and moves each to the completed requests with
 * its response. The response is null when the HTTP status is not 200.
 */
public class WebHandler extends BaseHandler implements IWebClientListener, FTMessageConverterDataSource
{
    private static final String DownloadFilePathExtension = "download"; // we download to this extension and rename to destination, so we don't overwrite a file whenever we are re-downloading it

    private FTMessageConverter _messageConverter = new FTMessageConverter();
    /**
     * True from sending a request until requestDidComplete; while set, sendNextRequest does
     * nothing.
     */
    private boolean _isRequestRunning;
    /**
     * Pending delayed send; sendNextRequest cancels it when it starts a request.
     */
    private Handler _timerRequest;

    /**
     * Anything queued before this handler existed is sent now, since no add event will come for
     * it.
     */
    public WebHandler()
    {
        // register to requests collections
        _model.getRequests().addListener(this);
        _model.getCompletedRequests().addListener(this);

        // just to make sure requests are running
        sendNextRequest();
    }

    @Override
    public void dispose()
    {
        // remove from properties
        _model.getRequests().removeListener(this);
        _model.getCompletedRequests().removeListener(this);
        if (_timerRequest != null) _timerRequest.removeCallbacksAndMessages(null);
        super.dispose();
    }

    private void sendNextRequest()
    {
        if (_isRequestRunning) return;
        if (_model.getRequests().size() == 0) return; // nothing to send

        if (_timerRequest != null)
        {
            _timerRequest.removeCallbacksAndMessages(null);
            _timerRequest = null;
        }

        // set flag so it gets not executed while already running
        _isRequestRunning = true;

        // get request
        FTRequest ftRequest = (FTRequest) _model.getRequests().get(0);

        // check if we can initialize base request
        if (ftRequest instanceof RequestBase)
        {
            RequestBase rb = (RequestBase) ftRequest;

            rb.setLanguageCode(getContext().getResources().getString(R.string.LanguageCode));
            rb.setDeviceType(RequestBase.DeviceTypeAndroid);
            try
            {
                // If the package info cannot be read, the application build stays unset and the
                // request is still sent.
                rb.setApplicationBuild(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // set user id if not set
            if ((rb.getUserId() == null || rb.getUserId() == 0) && _model.getUser().getUserId() > 0) rb.setUserId(_model.getUser().getUserId());

            // set project id if not set
            if ((rb.getProjectId() == null || rb.getProjectId() == 0) && _model.getProject().getProjectId() != null) rb.setProjectId(_model.getProject().getProjectId());
        }

        // we need to add screen dimensions for resource request
        if (ftRequest instanceof RequestResource)
        {
            RequestResource rr = (RequestResource) ftRequest;

            // Screen size is taken from the shared activity, not from the handler context.
            DisplayMetrics metrics = MainActivity.getSharedActivity().getResources().getDisplayMetrics();
            rr.setScreenWidth(metrics.widthPixels);
            rr.setScreenHeight(metrics.heightPixels);
        }

        // set Data source of message converter based on request data source
        // if data source is not set above set it to this
        if (ftRequest.getMessageConverterDataSource() == null) ftRequest.setMessageConverterDataSource(this);
        // The converter is shared, so its data source is set again for every request.
        _messageConverter.setDataSource(ftRequest.getMessageConverterDataSource());

        String message = _messageConverter.convertMessageToString(ftRequest);

        // create webclient and execute it
        WebClient webClient = new WebClient(Globals.interfaceURL(), (ftRequest instanceof RequestBaseFile) && ((RequestBaseFile) ftRequest).getUploadPath() != null ? WebClient.Modes.Upload : WebClient.Modes.Download, this);

        // we download to different path, so we don't overwrite the file
        if (ftRequest instanceof RequestBaseFile)
        {
            // Downloads are written to the download path plus ".download" and renamed only after a
            // 200 response, so a failed transfer leaves an existing file in place. For example
            // "abc" is first written as "abc.download". Upload mode is used whenever an upload
            // path is set.
            if (((RequestBaseFile)ftRequest).getDownloadPath() != null) webClient.setFile(new File(((RequestBaseFile) ftRequest).getDownloadPath().getAbsolutePath() + "." + DownloadFilePathExtension));
            else webClient.setFile(((RequestBaseFile)ftRequest).getUploadPath());
        }

        webClient.addPostData("Request", message);
        webClient.setTag(ftRequest);
        // The result comes back through onWebClientCompleted.
        webClient.execute();
    }

    /**
     * A null response means the request failed.
     */
    private void requestDidComplete(FTRequest ftRequest, FTResponse ftResponse)
    {
        // on logout the model get's freed
        if (_model == null) return;

        // check if request is a multi file request
        if (ftRequest instanceof RequestResources)
        {
            // A multi-file request: its zip is unpacked into the files directory, then each queued
            // RequestResource whose hash with extension is in the file list is completed here
            // without being sent itself.
            _model.getRequests().remove(ftRequest);

            RequestResources rr = (RequestResources) ftRequest;

            // uncompress zip
            if (ftResponse != null && (ftResponse.getStatusCode() == null || ftResponse.getStatusCode() == 0) && rr.getDownloadPath().exists())
            {
                baseHandlerZipUncompress(rr.getDownloadPath(), Globals.directoryFiles(), true);
                // The zip is deleted once unpacked.
                rr.getDownloadPath().delete();
            }

            // loop through all file names which got downloaded
            for (String filename: rr.getFiles())
            {
                // search for each file name the RequestResource which belongs to this file name
                for (int i = 0; i < _model.getRequests().size(); i++)
                {
                    if (_model.getRequests().get(i) instanceof RequestResource)
                    {
                        RequestResource rr2 = (RequestResource) _model.getRequests().get(i);
                        // After remove the next request shifts into index i, so i is stepped back
                        // to test it too.
                        if (rr2.getHashWithExtension().equals(filename))
                        {
                            // create success response
                            rr2.setResponse(new FTResponse());
                            // Status is 0 when the file exists after unpacking and 404 otherwise,
                            // even if the zip request itself failed.
                            rr2.getResponse().setStatusCode(rr2.getDownloadPath().exists() ? 0 : 404);

                            // move it to completed request, to let everybody know about the completed file download
                            _model.getRequests().remove(rr2);
                            // Adding to completed requests notifies listeners such as
                            // UsersHandler, which pick out their own requests by listener and
                            // download path.
                            _model.getCompletedRequests().add(rr2);

                            // because we removed one item we have to adjust the index
                            i--;
                        }
                    }
                }
            }
        }

        // set response status to 0 (OK) by default
        if (ftResponse != null && ftResponse.getStatusCode() == null) ftResponse.setStatusCode(0);
        ftRequest.setResponse(ftResponse);

        // on logout the model get's freed
        if (_model == null) return;

        // For RequestResources this remove has no effect, as the request was already removed
        // above.
        _model.getRequests().remove(ftRequest);
        _model.getCompletedRequests().add(ftRequest);

        // The flag is cleared only after the request has moved to completed requests. The next
        // queued request then starts at once, without the delay.
        _isRequestRunning = false;
        sendNextRequest();
    }


    /**
     * Each added request restarts a 100 ms delay, so a burst of adds ends in one send. For example
     * adds at 0, 50 and 120 ms lead to a send at about 220 ms.
     */
    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
    {
        // if we have added a request then we just start it, if it's not running already
        if (collection == _model.getRequests())
        {
            // we wait a little bit, because requests are often added in quick succession
            if (_timerRequest != null)
            {
                _timerRequest.removeCallbacksAndMessages(null);
                _timerRequest = null;
            }
            _timerRequest = new Handler();
            _timerRequest.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendNextRequest();
                }
            }, 100);
        }
        else if (collection == _model.getCompletedRequests())
        {
            // we can remove any RequestResources request because it got already handled
            if (object instanceof RequestResources) collection.remove(object);
        }
    }

    @Override
    public void onWebClientStarted(WebClient webClient)
    {

    }

    @Override
    public void onWebClientProgressChanged(WebClient webClient, Integer percentage)
    {
        FTRequest request = (FTRequest) webClient.getTag();
        if (request instanceof RequestBaseFile) ((RequestBaseFile) request).setProgress(percentage);
    }

    @Override
    public void onWebClientCompleted(WebClient webClient, String rawData)
    {
        // The tag holds the request set in sendNextRequest.
        FTRequest request = (FTRequest) webClient.getTag();

        // on error response code we just say the request got completed but we return null as response
        if (webClient.getResponseCode() != 200)
        {
            requestDidComplete(request, null);
            return;
        }

        // if the request is to download a file then we rename the file
        if (request instanceof RequestBaseFile)
        {
            RequestBaseFile rb = (RequestBaseFile) request;
            // For downloads the body is not parsed. The response is an empty FTResponse, which
            // gets status 0 in requestDidComplete.
            if (rb.getDownloadPath() != null)
            {
                File srcFile = new File(rb.getDownloadPath().getAbsolutePath() + "." + DownloadFilePathExtension);

                // delete any existing first
                if (rb.getDownloadPath().exists()) rb.getDownloadPath().delete();

                // let's move it to official path
                srcFile.renameTo(rb.getDownloadPath());

                // send response, so that everybody knows it has been completed
                requestDidComplete(request, new FTResponse());
                return;
            }
        }

        // A body that does not convert to an FTResponse is treated as a failed request with a null
        // response.
        FTMessage message = _messageConverter.convertStringToMessage(rawData);
        requestDidComplete(request, (message instanceof FTResponse) ? (FTResponse) message : null);
    }

    /**
     * Maps a simple class name from the converter to a new message. The listed Response types that
     * are built through an outer request instance are inner classes and cannot be created without
     * one. ResponseContacts and ResponsePictures are built directly.
     */
    @Override
    public FTMessage createMessageForClassIdentifier(String classIdentifier)
    {
        FTMessage message = null;

        if (classIdentifier.equals(RequestUser.ResponseUser.class.getSimpleName())) message = new RequestUser().new ResponseUser();
        else if (classIdentifier.equals(RequestUser.ResponseMetadata.class.getSimpleName())) message = new RequestUser().new ResponseMetadata();
        else if (classIdentifier.equals(RequestUser.ResponseProject.class.getSimpleName())) message = new RequestUser().new ResponseProject();
        else if (classIdentifier.equals(RequestUser.ResponseQuestion.class.getSimpleName())) message = new RequestUser().new ResponseQuestion();
        else if (classIdentifier.equals(RequestUser.ResponseQuestionAnswer.class.getSimpleName())) message = new RequestUser().new ResponseQuestionAnswer();
        else if (classIdentifier.equals(RequestProjectPackage.ResponseProjectPackage.class.getSimpleName())) message = new RequestProjectPackage().new ResponseProjectPackage();
        else if (classIdentifier.equals(RequestLikes.ResponseLikes.class.getSimpleName())) message = new RequestLikes().new ResponseLikes();
        else if (classIdentifier.equals(RequestShares.ResponseShares.class.getSimpleName())) message = new RequestShares().new ResponseShares();
        else if (classIdentifier.equals(RequestLike.ResponseLike.class.getSimpleName())) message = new RequestLike().new ResponseLike();
        else if (classIdentifier.equals(RequestList.ResponseList.class.getSimpleName())) message = new RequestList().new ResponseList();
        else if (classIdentifier.equals(RequestMessages.ResponseMessages.class.getSimpleName())) message = new RequestMessages().new ResponseMessages();
        else if (classIdentifier.equals(RequestMessage.ResponseMessage.class.getSimpleName())) message = new RequestMessage().new ResponseMessage();
        else if (classIdentifier.equals(RequestUsers.ResponseUsers.class.getSimpleName())) message = new RequestUsers().new ResponseUsers();
        else if (classIdentifier.equals(RequestGames.ResponseGames.class.getSimpleName())) message = new RequestGames().new ResponseGames();
        else if (classIdentifier.equals(RequestGames.ResponseResult.class.getSimpleName())) message = new RequestGames().new ResponseResult();
        else if (classIdentifier.equals(RequestEvents.ResponseEvents.class.getSimpleName())) message = new RequestEvents().new ResponseEvents();
        else if (classIdentifier.equals(RequestEvent.ResponseEvent.class.getSimpleName())) message = new RequestEvent().new ResponseEvent();
        else if (classIdentifier.equals(RequestContacts.ResponseContacts.class.getSimpleName())) message = new RequestContacts.ResponseContacts();
        else if (classIdentifier.equals(RequestPictures.ResponsePictures.class.getSimpleName())) message = new RequestPictures.ResponsePictures();

        else
        {
            // Any other name is looked up in the package of ContainerBase and built with its
            // no-argument constructor. A missing class, a missing constructor or a class that is
            // not an FTMessage leaves the result null.
            try
            {
                // check if class exists
                Class classType = Class.forName(ContainerBase.class.getPackage().getName() + "." + classIdentifier);
                if (classType != null)
                {
                    // create class
                    message = (FTMessage) classType.newInstance();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Null tells the converter the name is unknown.
        return message;
    }
} // end class
