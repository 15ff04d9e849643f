/*
 * Lays out a container's image children as a four-column thumbnail grid in the scrolling content
 * view, with a centered date heading wherever the taken-on day changes. updatePictures removes
 * every old heading and tile, rebuilds them, and sizes the content view to end below the last
 * tile. updateVisiblity then decodes bitmaps only for tiles that intersect the visible scroll
 * window and clears the rest. Load, scrolling and changes to the container's children drive these
 * two methods. Tapping a tile runs the container's select command for the image at the same index.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.content.ContentContainer;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerPictures;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class ContainerPicturesTemplate extends ContainerBaseTemplate 
{
    protected ContainerPictures _picturesContainer;
    /**
     * Shares indices with _buttonsImages, so tile i shows image i; null while nothing is laid out.
     */
    List<ContentContainer> _images;
    
    /**
     * Every view this template added to the content view, both headings and tiles, so each rebuild
     * can remove them all.
     */
    private List<View> _viewsImages;
    private List<ImageView> _buttonsImages;
    
    public ContainerPicturesTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container) 
    {
        super.initialize(container);
        
        _picturesContainer = (ContainerPictures)container;
        
        _viewsImages = new ArrayList<View>();
        _buttonsImages = new ArrayList<ImageView>();
    }
    
    @Override
    protected void buttonClicked(View view) 
    {
        super.buttonClicked(view);
        
        if (_buttonsImages.contains(view))
        {
            // This index works because updatePictures adds exactly one tile per image, in the same
            // order.
            int index = _buttonsImages.indexOf(view);
            
            ContainerImage image = (ContainerImage)_images.get(index);
            
            // The select command may be absent; it runs only when present and willing to accept
            // this image.
            if (_picturesContainer.getCommandSelect() != null && _picturesContainer.getCommandSelect().canExecute(image))
            {
                _picturesContainer.getCommandSelect().execute(image);
            }
        }
    }
    
    private void updateVisiblity()
    {
        // The window is the scroll offset plus the scroll view's layout width and height, in the
        // same content coordinates as the tiles' layout-param frames.
        Rect visibleRect = new Rect(0, _viewScroll.getScrollY(), _viewScroll.getLayoutParams().width, _viewScroll.getLayoutParams().height);
        
        for (int i = 0; i < _buttonsImages.size(); i++)
        {
            ImageView button = _buttonsImages.get(i);
            
            Rect rect = Rect.fromLayoutParams(button.getLayoutParams());
            
            if (visibleRect.intersects(rect))
            {
                // The tag marks a tile whose bitmap is already loaded, so scrolling while it stays
                // in view does not decode the file again.
                if (button.getTag() == null)
                {
                    ContainerImage image = (ContainerImage)_images.get(i);
                    
                    button.setImageBitmap(Styles.getBitmapFromFile(image.getFilePathImage(), rect.size));
                
                    button.setTag(true);
                }
            }
            else
            {
                // Off-screen tiles drop their bitmap and tag, so only visible tiles hold decoded
                // images and a tile that scrolls back in is decoded again.
                button.setImageResource(android.R.color.transparent);
                
                button.setTag(null);
            }
        }
    }
    
    private void updatePictures()
    {
        String lastSection = null;
        
        for (View viewImage : _viewsImages)
        {
            _viewContent.removeView(viewImage);
        }
        
        _viewsImages.clear();
        _buttonsImages.clear();
        _images = null;
        
        // When the template is not loaded, the method only clears the grid; this is how unload
        // empties it.
        if (getIsLoaded() == false)
            return ;
        
        if (_picturesContainer.getChildren() == null || _picturesContainer.getChildren().size() == 0)
            return ;
        
        _images = _picturesContainer.getChildren();
        
        // create new one
        int imageSize;
        int imageOffset = Styles.marginSeparator();
        
        // Four tiles and five gaps fill the width; for example, width 1000 and gap 8 give (1000 -
        // 40) / 4 = 240 per tile.
        imageSize = (_viewContent.getBounds().size.width - imageOffset * 5) / 4;
        
        int imageTop = imageOffset;
        int imageLeft = imageOffset;
        
        for (int i = 0; i < _images.size(); i++)
        {
            // Set date label
            ContainerImage image = (ContainerImage)_images.get(i);
            
            String section = null;
            
            if (image.getTakenOn() != null)
            {
                section = DateUtils.formatDateTime(getContext(), image.getTakenOn().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
            }
            
            // True when the day differs from the previous image's day, including a change to or
            // from no date; a heading is added only if the new day is known.
            if ((lastSection == null && section != null) || (lastSection != null && section == null) || (lastSection != null && lastSection.equals(section) == false))
            {
                if (section != null)
                {
                    int top;
                    
                    // A heading goes below the last placed view, or near the top when it is the
                    // first view.
                    if (_viewsImages.size() > 0)
                    {
                        Rect frame = Rect.fromLayoutParams(_viewsImages.get(_viewsImages.size() - 1).getLayoutParams());
                        
                        top = frame.bottom();
                    }
                    else
                        top = imageTop - imageOffset;
                    
                    top = top + Styles.marginDefault() * 2;

                    TextView label = baseTemplateCreateLabelHTML(_viewContent, section);
                    
                    _viewsImages.add(label);
                    
                    label.setGravity(Gravity.CENTER);
                    
                    Rect rect = Rect.fromLayoutParams(label.getLayoutParams());
                    
                    rect.origin.y = top;
                    rect.origin.x = (_viewContent.getBounds().width() - rect.width()) / 2;
                    
                    label.setLayoutParams(rect.toLayoutParams());
                    
                    imageLeft = imageOffset;
                    // The next row starts two default margins below the heading, pulled up by the
                    // font's bottom metric, and always at the left edge.
                    imageTop = (int)(rect.bottom() + Styles.marginDefault() * 2 - label.getPaint().getFontMetrics().bottom);
                }
                
                // Also updated to null, so an undated image after dated ones gets no heading but
                // resets the comparison.
                lastSection = section;
            }
            
            ImageView viewImage = new ImageView(getContext());
            
            _viewContent.addView(viewImage);
            
            _viewsImages.add(viewImage);
            _buttonsImages.add(viewImage);
            
            viewImage.setLayoutParams(new Rect(imageLeft, imageTop, imageSize, imageSize).toLayoutParams());
            
            viewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            viewImage.setOnClickListener(this);
            
            imageLeft += (imageSize + imageOffset);
            
            // Wraps when another tile would not fit: with width 1000, gap 8 and tile 240, lefts go
            // 8, 256, 504, 752, then 1000 + 240 exceeds 1000 and a new row begins.
            if (imageLeft + imageSize > _viewContent.getBounds().size.width)
            {
                imageTop += (imageSize + imageOffset);
                
                imageLeft = imageOffset;
            }
        }
        
        Rect rect = _viewContent.getFrame();
        
        // A non-empty children list always yields at least one tile, so the last one exists; the
        // content ends one default margin below it.
        rect.size.height = Rect.fromLayoutParams(_buttonsImages.get(_buttonsImages.size() - 1).getLayoutParams()).bottom() + Styles.marginDefault();
        
        _viewContent.setFrame(rect);
        
        updateVisiblity();
    }
    
    @Override
    public void load() 
    {
        super.load();
        
        updatePictures();
        
        // Attached after the grid is built and detached in unload, so scroll events refresh
        // bitmaps while the template is loaded.
        _viewScroll.setListener(this);
        
        updateState();
    }
    
    @Override
    public void unload() 
    {
        super.unload();
        
        _viewScroll.setListener(null);
        
        // Runs after super.unload; updatePictures rebuilds only while getIsLoaded() is true, and
        // otherwise only removes the views.
        updatePictures();
    }
    
    @Override
    public void scrollChanged(IObservableScrollView view, int x, int y) 
    {
        super.scrollChanged(view, x, y);
        
        if (view == _viewScroll)
        {
            updateVisiblity();
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        super.propertyChange(evt);
        
        if (evt.getSource() == _picturesContainer)
        {
            if (evt.getPropertyName().equals("children"))
            {
                updatePictures();
            }
        }
    }
}
