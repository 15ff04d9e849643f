/*
 * Shows a session's video inline at the template's full width, with a fullscreen button in its
 * bottom-right corner that hands the file to an external player. The template removes the base
 * content view and takes its height from the video's pixel size. updateVideo is the single place
 * that creates, starts or discards the VideoView. load, show, hide, unload and file hash changes
 * all call it, and it builds a player only while the template is both loaded and visible and the
 * file exists.
 */
package com.alsator.p865.view.templates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.content.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerPreviewVideoTemplate extends ContainerPreviewBaseTemplate implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    private VideoView           _videoView;
    private CustomView          _buttonFullscreen;

    private ContainerVideo      _videoContainer;
    private ContentResource     _resourceVideo;

    public ContainerPreviewVideoTemplate(ContainerBase containerForStateUpdates, Context context)
    {
        super(containerForStateUpdates, context);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);
        _videoContainer = (ContainerVideo)data;
        // The resource looked up for the video path supplies the pixel size for loadView and the
        // file for fullscreen; it can be null, and both uses check for that.
        _resourceVideo = (ContentResource)_videoContainer.getPropertyWithValue(_videoContainer.getFilePathVideo());
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        if (view == _buttonFullscreen)
        {
            // Pauses inline playback before handing over to the external player.
            if (_videoView != null)
                _videoView.pause();

            if (_resourceVideo != null && _resourceVideo.getValue() != null)
            {
                File file = new File(_resourceVideo.getValue());

                if (file.exists())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through a FileProvider whose authority is the package
                    // name plus ".provider", and read permission is granted for that URI, because
                    // a plain file path cannot be handed to another app.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                            getContext().getApplicationContext().getPackageName() + ".provider", file), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try
                    {
                        getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        // When no app can play the video, a long toast tells the user instead of
                        // the exception propagating.
                        Toast.makeText(getContext(), R.string.IntentOpenErrorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    public void updateVideo()
    {
        // Once the template is not visible the player is removed and dropped, so the next visible
        // call builds a fresh one.
        if (!getIsVisible())
        {
            if (_videoView != null)
            {
                removeView(_videoView);
                _videoView.setOnPreparedListener(null);
                _videoView = null;
            }
        }

        // There is nothing to play before load, without a path, or when the file is absent.
        if (!getIsLoaded() || _videoContainer.getFilePathVideo() == null)
            return;

        File file = new File(_videoContainer.getFilePathVideo());

        if (!file.exists())
            return;

        if (getIsVisible())
        {
            // Create video

            if (_videoView == null)
            {
                // Created once per visible period and filling the template's bounds; the white
                // background covers the view until onPrepared makes it transparent.
                _videoView = new VideoView(getContext());
                addView(_videoView);
                _videoView.setLayoutParams(getBounds().toLayoutParams());
                _videoView.setBackgroundColor(Color.WHITE);
                _videoView.setVideoPath(file.getPath());
                _videoView.setOnPreparedListener(this);
                _videoView.setOnCompletionListener(this);
            }

            // The player was added after the button, so the button is raised again to stay
            // clickable over the video.
            _buttonFullscreen.bringToFront();
            // Starts or resumes playback on every call while the template is visible, for example
            // on load and on show.
            _videoView.start();
        }
    }

    @Override
    public void load()
    {
        super.load();

        updateVideo();
    }

    @Override
    public void show()
    {
        super.show();

        updateVideo();
    }

    @Override
    public void hide()
    {
        super.hide();

        updateVideo();
    }

    @Override
    public void unload()
    {
        super.unload();

        updateVideo();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The video and the button are placed directly in this view, so the base content view is
        // removed.
        _viewContent.removeFromSuperview();

        CustomView.Rect bounds = getFrame();
        // Height keeps the video's aspect ratio at the current width; for example, width 320 and a
        // 1920x1080 video give 1080 * (320/1920) = 180. The float cast avoids integer division to
        // 0, and with no resource or a zero pixel width the height is 0.
        bounds.size.height = _resourceVideo != null && _resourceVideo.getPixelWidth() != 0 ? (int)(_resourceVideo.getPixelHeight() * ((float)bounds.width() / _resourceVideo.getPixelWidth())) : 0;

        setFrame(bounds);

        _buttonFullscreen = baseViewCreateButtonWithImage(R.drawable.button_fullscreen);
        addView(_buttonFullscreen);
        CustomView.Rect rectButton = _buttonFullscreen.getFrame();
        // Bottom-right corner, one margin in from both edges, using the height just set.
        rectButton = rectButton.offset(getBounds().width() - rectButton.width() - Styles.marginDefault(), getBounds().height() - rectButton.height() - Styles.marginDefault());
        _buttonFullscreen.setFrame(rectButton);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if (event.getSource() == _videoContainer && event.getPropertyName().equals("FileHash"))
            updateVideo();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Once the player is prepared, the white cover is cleared so the video shows through.
        _videoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {

    }
}
