/*
 * Shows one image preview between the navigation and tab bars, with previous and next buttons
 * below it and an optional save button in the navigation bar. Which buttons are visible and
 * enabled follows the image container's commands. Touches that land on the preview are intercepted
 * and fed to a gesture detector, so a horizontal fling runs the next or previous command. The
 * detector exists only between load and unload.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

public class ContainerImageTemplate extends ContainerBaseTemplate implements GestureDetector.OnGestureListener
{
    protected ContainerImage _imageContainer;
    private CustomView _buttonSave;

    private CustomView _buttonNext;
    private CustomView _buttonPrev;

    /**
     * Preview for the image container itself; it is created in loadView and loaded and unloaded
     * together with this template.
     */
    ContainerPreviewBaseTemplate _templateImage;

    /**
     * Null outside the span from load to unload; the touch methods check it to decide whether to
     * intercept.
     */
    protected GestureDetectorCompat _viewSwipeRecognizer;

    public ContainerImageTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _imageContainer = (ContainerImage) container;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // Both arrow buttons appear when either command can run, and each is enabled only by its
        // own command; with neither, both are GONE and take no layout space.
        if ((_imageContainer.getCommandPrev() != null && _imageContainer.getCommandPrev().canExecute(null)) || (_imageContainer.getCommandNext() != null && _imageContainer.getCommandNext().canExecute(null)))
        {
            _buttonPrev.setVisibility(View.VISIBLE);
            _buttonPrev.setEnabled(_imageContainer.getCommandPrev() != null && _imageContainer.getCommandPrev().canExecute(null));

            _buttonNext.setVisibility(View.VISIBLE);
            _buttonNext.setEnabled(_imageContainer.getCommandNext() != null && _imageContainer.getCommandNext().canExecute(null));
        }
        else
        {
            _buttonPrev.setVisibility(View.GONE);
            _buttonNext.setVisibility(View.GONE);
        }
    }

    @Override
    protected void buttonClicked(View sender)
    {
        super.buttonClicked(sender);

        //  save
        if (sender == _buttonSave)
        {
            _imageContainer.getCommandSave().execute(null);
        }
        else if (sender == _buttonPrev)
        {
            _imageContainer.getCommandPrev().execute(null);
        }
        else if (sender == _buttonNext)
        {
            _imageContainer.getCommandNext().execute(null);
        }
    }

    @Override
    public void load()
    {
        super.load();
        _templateImage.load();

        // Creating the detector turns on interception of touches on the image; unload sets it back
        // to null, which turns it off.
        _viewSwipeRecognizer = new GestureDetectorCompat(getContext(), this);

        updateState();
    }

    @Override
    public void unload()
    {
        super.unload();
        _templateImage.unload();

        _viewSwipeRecognizer = null;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        //  we don't need scroll views or content in the scroll views since we have a separate full screen view
        _viewContent.removeFromSuperview();
        _viewContent = null;

        removeView(_viewScroll);
        _viewScroll = null;

        
        addView(_buttonPrev = baseViewCreateButtonWithImage(R.drawable.button_slider_left));
        addView(_buttonNext = baseViewCreateButtonWithImage(R.drawable.button_slider_right));

        // The template is selected for the image container itself rather than for one of its
        // children.
        addView(_templateImage = ContainerPreviewTemplateSelector.selectTemplateForContainer(_imageContainer, getContext()));

        //  we dynamically load the heights to account for different heights in the navigation bar and tab bar
        int availableTop = _barNavigation.getFrame().bottom();
        int availableBottom = _barTab.getFrame().top();
        // Free height left once the image and one button row fit between the bars; half of it goes
        // above the image. For example, bars at 64 and 500, an image of 300 and buttons of 40
        // leave 96, so the image moves down by 64 + 48 = 112.
        int availableHeight = availableBottom - availableTop - _templateImage.getFrame().size.height - _buttonPrev.getFrame().size.height;

        _templateImage.setFrame(_templateImage.getFrame().offset(0, availableTop + availableHeight / 2));
        // The previous button sits at the left margin directly under the image; the next button
        // copies its y and sits one margin from the right edge.
        _buttonPrev.setFrame(_buttonPrev.getBounds().offset(Styles.marginDefault(), _templateImage.getFrame().bottom()));
        _buttonNext.setFrame(_buttonNext.getBounds().offset(getBounds().size.width - _buttonNext.getFrame().size.width - Styles.marginDefault(), _buttonPrev.getFrame().origin.y));
    }

    @Override
    protected void baseTemplateLoadBarNavigation()
    {
        super.baseTemplateLoadBarNavigation();

        //  download button
        if (_imageContainer.getCommandSave() != null && _imageContainer.getCommandSave().canExecute(null))
        {
            _buttonSave = baseViewCreateButtonWithImage(R.drawable.button_image_download);
            _barNavigation.addView(_buttonSave);
            // Centered vertically, with its right edge one default margin from the bar's right
            // edge.
            _buttonSave.setCenter(new CustomView.Point(_barNavigation.getBounds().size.width - _buttonSave.getFrame().size.width / 2 - Styles.marginDefault() , _barNavigation.getBounds().size.height / 2));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Before load and after unload no touch is intercepted, so child views get normal
        // handling.
        if (_viewSwipeRecognizer == null)
        {
            return false;
        }
        //  it we hit the image, we handle the touch ourselves, otherwise we let normal processing occur
        //  handling the touch ourselves allows us to swipe the image left and right to previous / next images
        return _templateImage.getFrame().contains(new CustomView.Point((int)ev.getX(), (int)ev.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (_viewSwipeRecognizer != null)
        {
            // Once a touch is intercepted, the rest of the gesture goes to the detector, and its
            // result is reported as handled or not.
            return _viewSwipeRecognizer.onTouchEvent(event);
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true for the down event keeps the rest of the gesture coming to this view;
        // without it onFling would never be reached.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        ICommand command = null;

        // A negative x velocity is a leftward swipe and goes to the next image, a positive one
        // goes to the previous image, and exactly zero runs nothing.
        if (velocityX < 0)
        {
            command = _imageContainer.getCommandNext();
        }
        else if (velocityX > 0)
        {
            command = _imageContainer.getCommandPrev();
        }

        if (command != null && command.canExecute(null))
        {
            command.execute(null);
        }

        // The fling is reported as consumed even when no command ran.
        return true;
    }
}
