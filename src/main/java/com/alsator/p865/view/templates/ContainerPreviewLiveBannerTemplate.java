package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.content.ContentContainer;
import com.content.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLiveBanner;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

/**
 * Implementation of template to render container with live banner from story
 *
 * @see ContainerBase
 * @see ContainerPreviewBaseTemplate
 */
public class ContainerPreviewLiveBannerTemplate extends ContainerPreviewBaseTemplate {
    //
    // Constants
    //

    private static final int    _bannerAnimationDuration        = 500;  //< Duration of animation in milliseconds.
    /**
     * Each image is shown for this interval, and the crossfade adds _bannerAnimationDuration on
     * top of it.
     */
    private static final int    _bannerDisplayIntervalDefault   = 2000; //< Duration of single image display time in milliseconds.

    //
    // Private Properties
    //

    private ContainerLiveBanner _bannerContainer;
    private int                 _indexImage;
    private Handler             _timerImages;
    private ImageView           _imageViewBackground;
    private ImageView           _imageViewCurrent;
    private ImageView           _imageViewNext;

    //
    // Initialization
    //

    public ContainerPreviewLiveBannerTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    /**
     * Performs initialization with given container
     *
     * @param container Container
     */
    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        _bannerContainer = (ContainerLiveBanner)container;
    }

    /**
     * Update images (preloading, resizing, etc).
     */
    private void updateImages() {

        // In case when view is not loaded - clear views and return.
        if (getIsLoaded() == false) {
            // Requires loadView to have created all three views. Clearing them also restores the
            // empty state that showNextImage expects on the next load.
            _imageViewBackground.setImageDrawable(null);
            _imageViewCurrent.setImageDrawable(null);
            _imageViewNext.setImageDrawable(null);
            return;
        }

        // Setup background image if exists.
        ContentResource resourceBackground = _bannerContainer.getResourceBackground();
        if ((resourceBackground != null) && (resourceBackground.getValue() != null)) {
            // Decoded at the background view's layout size. Without a background file the view
            // keeps its current drawable.
            Rect viewFrame = Rect.fromLayoutParams(_imageViewBackground.getLayoutParams());
            Bitmap bitmap = Styles.getBitmapFromFile(resourceBackground.getValue(), viewFrame.size);
            _imageViewBackground.setImageBitmap(bitmap);
        }
    }

    //
    // Images Rotation
    //

    /**
     * Show next image from list of images in banner container with delay.
     */
    private void showNextImageWithDelay() {

        // stop previous timer to avoid overlaps
        if (_timerImages != null) {
            // Cancels any pending tick so that at most one rotation timer is active, even if show
            // is called repeatedly.
            _timerImages.removeCallbacksAndMessages(null);
            _timerImages = null;
        }
        // No timer is created while hidden, so rotation stops until show runs again.
        if (getIsVisible() ==false) {
            return;
        }

        Integer delayDisplay = _bannerDisplayIntervalDefault; // Setup default display duration.


        // create timer and start change images on timer timeout
        _timerImages = new Handler();
        _timerImages.postDelayed(new Runnable() {
            public void run() {
                // Drops the finished handler so that the next showNextImageWithDelay starts from a
                // clean state.
                if (_timerImages != null) {
                    _timerImages.removeCallbacksAndMessages(null);
                    _timerImages = null;
                }
                timerImagesEllapsed();
            }
        }, delayDisplay);
    }

    /**
     *  Rotate images on timer timeout
     */
    private void timerImagesEllapsed() {
        // re-arrange the images
        final ImageView imageViewCurrent = _imageViewCurrent;
        // The views are captured locally because showNextImage swaps the fields when the fade
        // ends. The listeners must act on the two views that were actually animated.
        final ImageView imageViewNext = _imageViewNext;

        // hide the current image
        {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(_bannerAnimationDuration);
            animation.setAnimationListener(new SimplifiedAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Made invisible only after the fade-out, so it stays visible while the
                    // fade-out runs.
                    imageViewCurrent.setVisibility(INVISIBLE);
                }
            });
            imageViewCurrent.startAnimation(animation);
        }

        // display next image
        {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(_bannerAnimationDuration);
            animation.setAnimationListener(new SimplifiedAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // showNextImage left this view INVISIBLE, so it is shown as the fade-in
                    // starts.
                    imageViewNext.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getIsLoaded()) {
                        // Swaps the views and preloads the following image only while loaded.
                        // Rotation continues only while visible.
                        showNextImage();
                    }
                    if (getIsVisible()) {
                        // continue rotation
                        showNextImageWithDelay();
                    }
                }
            });
            imageViewNext.startAnimation(animation);
        }
    }

    /**
     * Show next image from list of images in banner container
     * initial state must be:
     * _indexImage == 0
     * _imageViewCurrent.image == nil
     * _imageViewNext.image == nil
     */
    private void showNextImage() {
        // A negative index can come from the decrement in propertyChange, so it is clamped to 0
        // here.
        if (_indexImage < 0) {
            _indexImage = 0;
        }

        // skip if there are no images, otherwise wrap around at the end
        if (_bannerContainer.getChildren().size() <= _indexImage) {
            // With no children nothing is shown. Past the end, the index wraps to the first image.
            if (_indexImage == 0) {
                return;
            }
            _indexImage = 0;
        }

        // setup the container view with the first image

        {
            // try to load the current image if it's set to nil (first run)
            Drawable imageCurrent = _imageViewCurrent.getDrawable();
            // On the first run the current view is empty and gets the image at the index. Later
            // runs only swap roles: the faded-out view becomes the next view and is reloaded
            // below.
            if (imageCurrent ==null) {

                // Every child of the banner must be a ContainerImage, or this cast throws.
                ContainerImage containerImage = (ContainerImage)_bannerContainer.getChildren().get(_indexImage);

                // setup the current image with the image of the index and set the tag
                Bitmap bitmap = (containerImage.getFilePathImage() != null) ? Styles.getBitmapFromFile(containerImage.getFilePathImage(), Rect.fromLayoutParams(_imageViewCurrent.getLayoutParams()).size) : null;
                // A child without a file path yields a null bitmap, which leaves the view empty.
                _imageViewCurrent.setImageBitmap(bitmap);
                _imageViewCurrent.setTag(_indexImage);

                // increase the index for the next image
                _indexImage += 1;
            } else {
                // set the current view to be the old next view (we know the old current is simply hidden)
                ImageView imageViewTmp = _imageViewCurrent;
                _imageViewCurrent = _imageViewNext;
                _imageViewNext = imageViewTmp;
            }
        }

        // load the next image to be displayed
        if (_indexImage < _bannerContainer.getChildren().size()) {

            {
                ContainerImage containerImage = (ContainerImage)_bannerContainer.getChildren().get(_indexImage);

                // setup the next image with the image of the index and set the tag
                Bitmap bitmap = (containerImage.getFilePathImage() != null) ?
                        Styles.getBitmapFromFile(containerImage.getFilePathImage(), Rect.fromLayoutParams(_imageViewNext.getLayoutParams()).size) : null;
                _imageViewNext.setImageBitmap(bitmap);
                _imageViewNext.setTag(_indexImage);

                // the new image is set to not visible as it comes with the animation
                _imageViewNext.setVisibility(INVISIBLE);
            }
        }

        //increase the index for the next image
        _indexImage += 1;
    }

    //
    // Setup
    //

    /**
     * Prepare template on default loading
     */
    @Override
    public void load() {
        super.load();

        // add self as listener to all image containers of the banner
        for (ContentContainer childContainer : _bannerContainer.getChildren()) {
            // Receives FileHash changes of each image in propertyChange. unload removes the same
            // listeners.
            childContainer.addPropertyChangeListener(this);
        }

        // Restarts the rotation from the first image. The empty-view precondition of showNextImage
        // holds because unload cleared the views.
        _indexImage = 0;
        updateImages();

        // show the first image
        showNextImage();
    }

    /**
     * On show start rotation of images with delay.
     */
    @Override
    public void show() {
        super.show();
        // Rotation runs only between show and hide.
        showNextImageWithDelay();
    }

    /**
     * On hide stop rotation of images.
     */
    @Override
    public void hide() {
        super.hide();

        if (_timerImages != null) {
            // Cancels the pending tick. A crossfade already running checks getIsVisible at its end
            // and does not restart the timer.
            _timerImages.removeCallbacksAndMessages(null);
            _timerImages = null;
        }
    }

    /**
     * Remove everything what has been loaded with container
     */
    @Override
    public void unload() {
        super.unload();

        // remove self as listener
        for (ContentContainer childContainer : _bannerContainer.getChildren()) {
            childContainer.removePropertyChangeListener( this);
        }
        // Runs after super.unload, so updateImages sees not-loaded and clears all three views.
        updateImages();
    }

    /**
     * Load the container view
     */
    @Override
    protected void loadView() {
        super.loadView();

        ContentResource resourceBackground = _bannerContainer.getResourceBackground();

        // create transparent background
        setBackgroundColor(Color.TRANSPARENT);
        _viewContent.setBackgroundColor(Color.TRANSPARENT);

        Rect viewFrame = _viewContent.getFrame();
        viewFrame.size.height = 0;
        // The height follows the background aspect ratio and is 0 without a background. Example:
        // width 300 with a 600x200 background gives height 100.
        if ((resourceBackground != null) && (resourceBackground.getPixelHeight() != 0)) {
            viewFrame.size.height = (int) ((float) resourceBackground.getPixelHeight() * viewFrame.size.width / (float) resourceBackground.getPixelWidth());
        }
        _viewContent.setFrame(viewFrame);

        // create images view
        _imageViewBackground = createImageView();
        // The background is added first, so it is drawn beneath both rotating views.
        _imageViewCurrent = createImageView();
        _imageViewNext = createImageView();

        // Expand template to container size
        Rect templateFrame = getFrame();
        templateFrame.size.height = _viewContent.getFrame().bottom();
        setFrame(templateFrame);
    }

    /**
     * Create image view control for banner images.
     * @return newly creates view.
     */
    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        _viewContent.addView(imageView);
        // Each view fills the content bounds, so this must run after the content frame is set.
        imageView.setLayoutParams(_viewContent.getBounds().toLayoutParams());
        return imageView;
    }

    /**
     * Listen to container changes
     * @param evt event with change info
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (evt.getSource() == _bannerContainer) {
            // handle banner changes here
            if (evt.getPropertyName().equals("FileHash") != false) {
                updateImages();
            }
        } else if (_bannerContainer.getChildren().contains(evt.getSource()) !=false) {
            // handle image changes here
            if (evt.getPropertyName().equals("FileHash") != false) {
                // Steps the index back by one. showNextImage clamps a negative result to 0.
                _indexImage -= 1;
                updateImages();
            }
        }
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()  {
        return false;
    }
}
