package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.content.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

/**
 * Implementation of template to render image container from story
 *
 * @see ContainerBase
 * @see ContainerPreviewBaseTemplate
 */
public class ContainerPreviewImageTemplate extends ContainerPreviewBaseTemplate {
    //
    // Private Properties
    //

    private ContainerImage  _imageContainer;
    private ContentResource _resourceImage;
    private ImageView       _imageView;

    //
    // Initialization
    //

    public ContainerPreviewImageTemplate(ContainerBase container, Context context) {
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
        _imageContainer = (ContainerImage) container;
        // Prefers the preview image. The full image resource is used only when the container has
        // no preview resource.
        _resourceImage = (ContentResource) _imageContainer.getPropertyWithValue(_imageContainer.getFilePathPreviewImage());
        if (_resourceImage == null) {
            _resourceImage = (ContentResource)_imageContainer.getPropertyWithValue(_imageContainer.getFilePathImage());
        }
    }

    /**
     * Update images
     */
    private void updateImage() {
        Boolean wasImageSet = false;
        // The bitmap is decoded only while loaded and while the resource has a file value. In
        // every other case the view is cleared to transparent, which is how unload drops the
        // bitmap.
        if (getIsLoaded() && (_resourceImage != null) && (_resourceImage.getValue() != null)) {
            // set the whole bitmap on the image view
            Rect imageViewFrame = Rect.fromLayoutParams(_imageView.getLayoutParams());
            // Decodes at the image view's layout size, so updateImage needs loadView to have
            // created and sized _imageView first.
            Bitmap bitmapFullImage = Styles.getBitmapFromFile(_resourceImage.getValue(), imageViewFrame.size);
            _imageView.setImageBitmap(bitmapFullImage);
            wasImageSet = true;
        }
        if (wasImageSet == false) {
            _imageView.setImageResource(android.R.color.transparent);
        }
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
        updateImage();
    }

    /**
     * Remove everything what has been loaded with template
     */
    @Override
    public void unload() {
        super.unload();
        // Runs after super.unload, so getIsLoaded is false here and the view is cleared rather
        // than reloaded.
        updateImage();
    }

    /**
     * Load the container view
     */
    @Override
    protected void loadView() {
        super.loadView();

        // hide the background if there is any
        Drawable background = getBackground();
        if (background != null) {
            background.setAlpha(0);
        }

        if (_viewContent.getBackground() != null) {
            _viewContent.getBackground().setAlpha(0);
        }

        // calculate the height for the preview image,
        // the preview image is fixed to the width of the content view and keeps its aspect ratio
        Rect viewContentFrame = _viewContent.getFrame();
        // The height stays 0 without a resource or with a zero pixel width, which avoids dividing
        // by zero. Example: a content width of 320 and a 640x480 image give scale 0.5 and height
        // 240.
        viewContentFrame.size.height = 0;
        if ((_resourceImage != null) && (_resourceImage.getPixelWidth() != 0)) {
            float resourceScale = ((float)viewContentFrame.width()) / ((float)_resourceImage.getPixelWidth());
            viewContentFrame.size.height = (int)(((float)_resourceImage.getPixelHeight()) * resourceScale);
        }
        _viewContent.setFrame(viewContentFrame);

        // create an imageview
        _imageView = new ImageView(getContext());
        _viewContent.addView(_imageView);
        // Takes the content bounds after setFrame, so the image view gets the height computed
        // above.
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(_viewContent.getBounds().width(), _viewContent.getBounds().height());
        _imageView.setLayoutParams(imageViewLayoutParams);
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Expand template to container size
        Rect viewFrame = getFrame();
        // The template ends where the content view ends, which is the bottom of the image.
        viewFrame.size.height = _viewContent.getFrame().bottom();
        setFrame(viewFrame);
    }

    /**
     * Listen to container change events
     * @param evt Event with change info
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Only a preview hash change on this template's own container triggers a redraw.
        if ((evt.getSource() == _container) && (evt.getPropertyName().equals("PreviewFileHash") !=false)) {
            updateImage();
        }
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()  {
        return false;
    }
}
