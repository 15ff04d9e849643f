/*
 * Turns the inherited scrolling template into a compact preview card. Navigation and tab bars are
 * not loaded, and an optional colored strip is drawn above the content. The content view is lifted
 * out of its scroll view to become a direct child of this view. While the card is shown and
 * selection is allowed, the whole card is clickable and a tap runs the container's select command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.styles.Styles;

public class ContainerPreviewBaseTemplate extends ContainerBaseTemplate 
{
    protected CustomView _viewColoredBar;
    
    public ContainerPreviewBaseTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }
    
    @Override
    protected boolean baseTemplateLoadsBarNavigation() 
    {
        return false;
    }
    
    @Override
    protected boolean baseTemplateLoadsBarTab() 
    {
        return false;
    }
    
    /**
     * Subclasses return false to drop the colored strip, so the content stays at the top.
     */
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return true;
    }

    /**
     * Read in show; when it is false, no click listener is set and the card ignores taps.
     */
    protected boolean previewBaseTemplateCanSelect()
    {
        return true;
    }
    
    @Override
    protected void buttonClicked(View button) 
    {
        super.buttonClicked(button);
        
        if (button == this)
        {
            if (_container.getCommandSelect().canExecute(_container))
                _container.getCommandSelect().execute(_container);
        }
    }

    @Override
    public void show() 
    {
        super.show();
        
        if (previewBaseTemplateCanSelect())
        {
            this.setOnClickListener(this);
        }
    }
    
    @Override
    public void hide() 
    {
        super.hide();
        
        // Cleared whether or not show registered it.
        this.setOnClickListener(null);
    }
    
    @Override
    protected void loadView() 
    {
        super.loadView();
        
        _viewContent.setPadding(0, 0, 0, 0);
        
        if (previewBaseTemplateHasColoredBar())
        {
            addView(_viewColoredBar = new CustomView(getContext()));
            
            // Inset by one default margin on each side, as thick as the separator margin.
            _viewColoredBar.setFrame(new Rect(Styles.marginDefault(), 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, Styles.marginSeparator()));
            
            // A preview color of 0 falls back to the separator color.
            _viewColoredBar.setBackgroundColor(_container.getColorPreview() != 0 ? _container.getColorPreview() : Styles.colorSeparator());
            
            // Moves the content down by the strip's bottom so the strip does not cover it.
            _viewContent.setFrame(_viewContent.getFrame().offset(new Point(0, _viewColoredBar.getFrame().bottom())));
        }
        
        // move content to be main view
        ViewGroup parent = (ViewGroup)_viewScroll.getParent();
        
        // From here on there is no scroll view, and _viewScroll is null for subclasses and later
        // code.
        parent.removeView(_viewScroll);
        
        _viewScroll = null;
        
        parent = (ViewGroup)_viewContent.getParent();
        
        parent.removeView(_viewContent);
        
        addView(_viewContent);
        
        // move bar if there is one
        if (_barSocial != null)
        {
            // Re-added after the content, so the social bar also becomes a direct child of this
            // view.
            _barSocial.removeFromSuperview();
            
            addView(_barSocial);
        }
    }
}
