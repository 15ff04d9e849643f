/*
 * Previews a gallery container as a one-item-at-a-time slider, showing an image or a looping video
 * with previous and next buttons around a title and a caption below. loadView builds the title row
 * and caption, then calculateFrame sizes the media area from the first child's pixel aspect ratio.
 * It also reserves room for the tallest caption among all children, so the card's height does not
 * change as items are switched. show registers for application pause and resume and loads the
 * current child. Button presses move _currentIndex with wrap-around and reload. Each reload and
 * hide stops a playing video before removing its view.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.content.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.notificationCenter.NotificationCenter;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.CustomView.Size;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

public class ContainerPreviewGalleryTemplate extends ContainerPreviewBaseTemplate implements NotificationCenter.INotificationCenterObserver
{
    private ContainerGallery _galleryContainer;
    
    /**
     * Height of the media area, set by calculateFrame; it is also the y offset of the title row.
     */
    private int _mediaHeight;
    /**
     * Not reset by hide, so a later show reopens on the same item.
     */
    private int _currentIndex = 0;
    /**
     * The ImageView, VideoView or placeholder inside _currentContentView; checked for VideoView
     * before teardown.
     */
    private View _currentMediaView;
    /**
     * Wrapper sized to the media area; removing it from _viewContent also takes the media out of
     * the layout.
     */
    private CustomView _currentContentView;
    
    private CustomButton _buttonPrev;
    private CustomButton _buttonNext;
    
    private TextView _labelTitle;
    private TextView _labelText;
    
    private CustomView _viewTitle;
    
    public ContainerPreviewGalleryTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }
    
    @Override
    protected void initialize(Object container) 
    {
        super.initialize(container);
        
        _galleryContainer = (ContainerGallery)container;
    }
    
    @Override
    protected void buttonClicked(View button) 
    {
        super.buttonClicked(button);
        
        if (button == _buttonNext)
        {
            // Wraps around: with 3 children, next from index 2 goes to 0, and previous from 0 goes
            // to 2.
            _currentIndex++;
            
            if (_currentIndex >= _container.getChildren().size())
            {
                _currentIndex = 0;
            }
        }
        else if (button == _buttonPrev)
        {
            _currentIndex--;
            
            if (_currentIndex < 0)
            {
                _currentIndex = _container.getChildren().size() - 1;
            }
        }
        
        // Runs for every click, including a tap on the card itself, so the current item is rebuilt
        // then too.
        loadCurrentMedia();
    }
    
    private void loadCurrentMedia()
    {
        if (_currentContentView != null)
        {
            // Stops playback before the view is removed.
            if (_currentMediaView instanceof VideoView)
            {
                ((VideoView)_currentMediaView).stopPlayback();
            }
            
            _viewContent.removeView(_currentContentView);
        }
        
        // A gallery without children shows no media.
        if (_container.getChildren() == null || _container.getChildren().size() == 0)
            return;
        
        createCurrentMedia((ContainerBase)_container.getChildren().get(_currentIndex));
    }
    
    private void createCurrentMedia(ContainerBase container)
    {
        _labelTitle.setText(container.getTitle());
        _labelText.setText(this.getTextForMedia(container));
        
        if (_currentContentView != null)
        {
            _currentContentView.removeFromSuperview();
        }
        
        _currentContentView = new CustomView(getContext());
        
        _viewContent.addView(_currentContentView);
        
        _currentContentView.setFrame(new Rect(0, 0, _viewContent.getBounds().size.width, _mediaHeight));
        
        if (container instanceof ContainerVideo)
        {
            ContainerVideo video = (ContainerVideo)container;
            
            // A missing video file gives a plain view on a black background instead of a
            // VideoView.
            if (new File(video.getFilePathVideo()).exists())
            {
                VideoView videoView = new VideoView(this.getContext());
            
                videoView.setVideoPath(video.getFilePathVideo());
                videoView.setBackgroundColor(Color.TRANSPARENT);
                
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer player) 
                    {
                        // Looping is set once the player is prepared, so the clip repeats until it
                        // is stopped.
                        player.setLooping(true);
                    }
                });
                
                videoView.start();
                
                _currentMediaView = videoView;
            }
            else
            {
                _currentMediaView = new View(getContext());
                
                _currentContentView.setBackgroundColor(Color.BLACK);
            }
        }
        else if (container instanceof ContainerImage)
        {
            ContainerImage image = (ContainerImage)container;
            
            ImageView imageView = new ImageView(getContext());
            
            // Uses the full image path, or the preview image path when the full path is null,
            // decoding at the wrapper's size.
            imageView.setImageBitmap(Styles.getBitmapFromFile(image.getFilePathImage() != null ? image.getFilePathImage() : image.getFilePathPreviewImage(), Rect.fromLayoutParams(_currentContentView.getLayoutParams()).size));
            
            imageView.setAdjustViewBounds(true);
            
            _currentMediaView = imageView;
        }
        
        _currentContentView.addView(_currentMediaView, _currentContentView.getBounds().toLayoutParams());
    }
    
    private String getTextForMedia(ContainerBase container)
    {
        // Any child that is not an image is read as a video.
        if (container instanceof ContainerImage)
        {
            return ((ContainerImage)container).getText();
        }
        else
        {
            return ((ContainerVideo)container).getText();
        }
    }
    
    @Override
    protected boolean previewBaseTemplateHasColoredBar() 
    {
        return false;
    }

    @Override
    public void show() 
    {
        super.show();
        
        // Registered only while shown and removed in hide, so pause and resume notifications reach
        // only a visible gallery.
        NotificationCenter.addObserver(this);
        
        loadCurrentMedia();
    }
    
    @Override
    public void hide() 
    {
        super.hide();
        
        NotificationCenter.removeObserver(this);
        
        // References are cleared, so the next show builds the media again from scratch.
        if (_currentContentView != null)
        {
            if (_currentMediaView instanceof VideoView)
            {
                ((VideoView)_currentMediaView).stopPlayback();
            }
            
            _viewContent.removeView(_currentContentView);
            
            _currentContentView = null;
            _currentMediaView = null;
        }
    }

    @Override
    protected void loadView() 
    {
        super.loadView();
    
        // Clips children so the media stays within the card's bounds.
        this.setClipChildren(true);
        
        _buttonPrev = baseViewCreateButtonWithImage(R.drawable.button_slider_left);
        _buttonNext = baseViewCreateButtonWithImage(R.drawable.button_slider_right);

        // container view
        _viewTitle = new CustomView(getContext());
        _viewContent.addView(_viewTitle);
        
        // The title row gets its height from the previous button before calculateFrame runs,
        // because calculateFrame adds this height to the card.
        _viewTitle.setFrame(new Rect(0, 0, 0, _buttonPrev.getBounds().height()));
        
        _viewTitle.addView(_buttonPrev);
        _viewTitle.addView(_buttonNext);
        
        _labelTitle = new TextView(getContext());
        _viewTitle.addView(_labelTitle);
        
        _labelTitle.setTextColor(Color.BLACK);
        _labelTitle.setBackgroundColor(Color.TRANSPARENT);
        _labelTitle.setTypeface(Styles.fontDefault());
        _labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelTitle.setGravity(Gravity.CENTER);
        
        // Text
        _labelText = new TextView(getContext());
        _viewContent.addView(_labelText);
        
        _labelText.setTextColor(Styles.colorTextDefault());
        _labelText.setTypeface(Styles.fontDefault());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setGravity(Gravity.TOP);
        
        // Must come after _viewTitle and _labelText are created, since calculateFrame reads the
        // title height and measures captions in the label.
        _viewContent.setFrame(calculateFrame());
        
        Rect rect = _viewTitle.getFrame();
        
        rect.size.width = _viewContent.getBounds().width();
        // Places the title row directly below the media area.
        rect.origin.y = _mediaHeight;
        
        _viewTitle.setFrame(rect);
        
        // The buttons sit at the left and right ends of the title row, centered vertically.
        _buttonPrev.setCenter(new Point(_buttonPrev.getFrame().width() / 2, _viewTitle.getBounds().height() / 2));
        
        _buttonNext.setCenter(new Point(_viewTitle.getBounds().width() - _buttonNext.getFrame().width() / 2, _viewTitle.getBounds().height() / 2));
        
        // The title fills the space between the two buttons.
        _labelTitle.setLayoutParams(new Rect(_buttonPrev.getFrame().right(), 0, _buttonNext.getFrame().left() - _buttonPrev.getFrame().right(), _viewTitle.getBounds().height()).toLayoutParams());
        // The caption is indented by the default margin and placed under the title row, keeping
        // the height calculateFrame gave it.
        _labelText.setLayoutParams(Rect.fromLayoutParams(_labelText.getLayoutParams()).offset(Styles.marginDefault(), _viewTitle.getFrame().bottom()).toLayoutParams());
        
        rect = this.getFrame();
        
        // The card takes the full height of the content.
        rect.size.height = _viewContent.getBounds().height();
        
        this.setFrame(rect);
    }
    
    private Rect calculateFrame()
    {
        // Inset by one default margin on each side, with 200 as the height whenever no aspect
        // ratio can be found.
        Rect frame = this.getFrame();
         
        frame.origin.x = Styles.marginDefault();
        
        frame.size.width = frame.size.width - (frame.origin.x * 2);
        frame.size.height = 200; // min height
        
        // Calculate proper width and height (keep aspect ratio)
        if (_galleryContainer.getChildren() == null || _galleryContainer.getChildren().size() == 0)
            return frame;
        
        ContainerBase container = (ContainerBase)_galleryContainer.getChildren().get(0);
        
        // Videos are sized by their FileHash resource; images use PreviewFileHash, falling back to
        // FileHash.
        String fileHashName = container instanceof ContainerVideo ? "FileHash" : "PreviewFileHash";
        
        ContentResource resource = (ContentResource)container.getPropertyWithName(fileHashName);
        
        if (resource == null && container instanceof ContainerImage)
        {
            resource = (ContentResource)container.getPropertyWithName("FileHash");
        }
        
        // With no children or no resource, _mediaHeight is left unchanged, and the frame is
        // returned 200 high with no title or caption space.
        if (resource == null)
            return frame;
        
        // Only the first child sets the ratio: a width of 1000 with a 1920x1080 resource gives a
        // factor of 0.5208 and a media height of 562.
        float factor = (float)frame.size.width / (float)resource.getPixelWidth();
        
        frame.size.height = (int)(resource.getPixelHeight() * factor);
        
        _mediaHeight = frame.size.height;
        
        // add title height
        frame.size.height += _viewTitle.getFrame().size.height;
        
        // Calculate size of the label
        int maxHeight = 0, height;
        
        // Measures every child's caption at the content width minus two margins, so the reserved
        // space fits the tallest caption.
        for (int i = 0; i < this.getContainer().getChildren().size(); i++)
        {
            container = (ContainerBase)_galleryContainer.getChildren().get(i);
            
            _labelText.setText(this.getTextForMedia(container));
            
            Size maxSize = customViewMeasureViewWithMaxWidth(_labelText, _viewContent.getBounds().size.width - Styles.marginDefault() * 2);
            
            height = maxSize.height;
            
            if (height > maxHeight)
            {
                maxHeight = _labelText.getMeasuredHeight();
            }
        }
        
        _labelText.setLayoutParams(new Rect(0, 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, maxHeight).toLayoutParams());
        frame.size.height += maxHeight;
        
        // One dp, converted to pixels, is added on top of the summed heights.
        frame.size.height += Styles.ConvertDPToPX(1.0F);
        
        return frame;
    }

    @Override
    public void notificationReceived(int type) 
    {
        // Handles only pause and resume, and only while the current media is a video: pause halts
        // it and resume starts it again.
        if (type == MainActivity.NotificationApplicationDidPause || type == MainActivity.NotificationApplicationDidResume)
        {
            if (_currentMediaView instanceof VideoView)
            {
                VideoView videoView = (VideoView)_currentMediaView;
                
                if (type == MainActivity.NotificationApplicationDidPause)
                {
                    videoView.pause();
                }
                else
                {
                    videoView.start();
                }
            }
        }
    }
}
