/*
 * Shows the help container's children as horizontally paged previews, with a page indicator and an
 * optional next button. loadView moves the inherited content view into a horizontal scroll view
 * and drops the vertical one. load then creates one preview per child that has a template, lays
 * the previews side by side and sizes the scroll view to one page. When a scroll ends without
 * deceleration, the offset snaps to the nearest page and the indicator follows getCurrentPage.
 * unload tears the previews down and empties the list, so a later load starts again at page 0.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomPagingControl;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.controls.ObservableScrollViewHorizontal;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerHelpTemplate extends ContainerBaseTemplate
{
    private ContainerHelp _helpContainer;
    private CustomButton _buttonNext;
    private ObservableScrollViewHorizontal _viewScrollHorizontal;
    private CustomPagingControl _viewPageControl;
    /**
     * Previews in page order; a preview's index here is both its page number and its horizontal
     * slot.
     */
    private ArrayList<ContainerPreviewBaseTemplate> _templates;

    public ContainerHelpTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _helpContainer = (ContainerHelp) container;
        _templates = new ArrayList<ContainerPreviewBaseTemplate>();
    }

    @Override
    protected void updateState()
    {
        super.updateState();
        _viewPageControl.setPagesCurrent(getCurrentPage());
    }

    @Override
    protected void buttonClicked(View sender)
    {
        super.buttonClicked(sender);
        if (sender == _buttonNext)
        {
            // _buttonNext stays null unless the next command could execute when the bar was built,
            // so otherwise no sender matches here.
            _helpContainer.getCommandNext().execute(null);
        }
    }


    /**
     * Converts the horizontal scroll offset into a page index, clamped to the existing previews;
     * with an empty list the upper clamp makes the result -1.
     */
    private int getCurrentPage()
    {
        // With a page width of 300, scrollX 440 gives 1.47 and page 1, while 450 gives 1.5 and
        // page 2.
        int currentPage;
        {
            //  rounding switches to the next page once half of it has been scrolled
            currentPage = Math.round((float) _viewScrollHorizontal.getScrollX() / _viewScrollHorizontal.getLayoutParams().width);
            if (currentPage < 0)
            {
                currentPage = 0;
            }
            if (currentPage >= _templates.size())
            {
                currentPage = _templates.size() - 1;
            }
        }

        return currentPage;
    }


    @Override
    public void load()
    {
        super.load();

        // Page numbers count only children that got a template, so a page index and a child index
        // can differ.
        for (int i = 0; i < _helpContainer.getChildren().size(); i++)
        {
            // Children without a preview template are skipped and take up no page.
            ContainerPreviewBaseTemplate template = ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase)_helpContainer.getChildren().get(i), getContext());
            if (template != null)
            {
                
                // The preview is added to _templates before it is positioned, so size minus one
                // below is this preview's own page index.
                _viewContent.addView(template);
                _templates.add(template);
                template.load();
                template.show();

                // Each page is shifted right by its page index times its own width. For example,
                // width 300 and page 2 moves it 600 to the right. This assumes all previews share
                // one width.
                template.setFrame(template.getFrame().offset(new CustomView.Point(template.getFrame().width() * (_templates.size() - 1), 0)));
            }
        }

        // With no previews, the content and scroll view keep their sizes and only the indicator is
        // set to zero pages.
        if (_templates.size() > 0)
        {
            ContainerPreviewBaseTemplate lastTemplate = _templates.get(_templates.size() - 1);
            CustomView.Rect frame = _viewContent.getFrame();
            // Content width ends at the last preview's right edge; with equal widths that is page
            // count times page width, e.g. 3 pages of 300 give 900.
            frame.size.width = lastTemplate.getFrame().right();
            _viewContent.setFrame(frame);

            CustomView.Rect bounds = lastTemplate.getBounds();
            // The scroll view is one page in size and centered in this view: a 280-wide page in a
            // 320-wide view gets x = 20. This width is also the page width used by getCurrentPage
            // and scrollEnded.
            bounds.origin.x = (getBounds().width() - bounds.width()) / 2;
            bounds.origin.y = (getBounds().height() - bounds.height()) / 2;
            _viewScrollHorizontal.setLayoutParams(bounds.toLayoutParams());
        }

        _viewPageControl.setPagesCount(_templates.size());
        updateState();
    }

    @Override
    public void unload()
    {
        super.unload();

        // Each preview is hidden, detached from its parent and unloaded; clearing the list
        // afterwards keeps the next load from appending after stale entries.
        for (ContainerPreviewBaseTemplate template : _templates)
        {
            template.hide();
            
            ((ViewGroup)template.getParent()).removeView(template);
            template.unload();
        }
        _templates.clear();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The horizontal scroll view takes the place of the inherited vertical one, and this
        // template listens to it so scrollEnded can snap to pages.
        addView(_viewScrollHorizontal = new ObservableScrollViewHorizontal(getContext()));
        _viewScrollHorizontal.setScrollbarFadingEnabled(false);
        _viewScrollHorizontal.setVerticalFadingEdgeEnabled(false);
        _viewScrollHorizontal.setVerticalScrollBarEnabled(false);
        _viewScrollHorizontal.setHorizontalFadingEdgeEnabled(false);
        _viewScrollHorizontal.setHorizontalScrollBarEnabled(false);
        _viewScrollHorizontal.setListener(this);

        addView(_viewPageControl = new CustomPagingControl(getContext()));
        // Places the indicator one default margin above the tab bar's top edge, or above this
        // view's bottom when there is no tab bar, spanning the full width.
        _viewPageControl.setFrame(new CustomView.Rect(0, (_barTab != null ? _barTab.getFrame().top() : getBounds().height()) - _viewPageControl.getFrame().height() - Styles.marginDefault(), getBounds().width(), _viewPageControl.getFrame().height()));
        //  since we react on scroll events, we don't need to react to touch events on the control itself
        _viewPageControl.setClickable(false);

        ((ViewGroup)_viewContent.getParent()).removeView(_viewContent);
        // The content view has to leave its old parent first, since an Android view can have only
        // one parent.
        _viewScrollHorizontal.addView(_viewContent);

        ((ViewGroup)_viewScroll.getParent()).removeView(_viewScroll);
        // Both the view and its field are gone after this, so _viewScroll must not be used here
        // once loadView has run.
        _viewScroll = null;
    }

    @Override
    protected void baseTemplateLoadBarNavigation()
    {
        super.baseTemplateLoadBarNavigation();

        // The next button is created only when the command exists and can execute while the bar is
        // built, and in that case it takes the back button's place.
        if (_helpContainer.getCommandNext() != null && _helpContainer.getCommandNext().canExecute(null))
        {
            if (_barNavigationButtonBack != null)
            {
                //  remove back button
                ((ViewGroup)_barNavigationButtonBack.getParent()).removeView(_barNavigationButtonBack);
                _barNavigationButtonBack = null;
            }

            _buttonNext = baseViewCreateButtonWithImage(R.drawable.button_arrow_next);
            _barNavigation.addView(_buttonNext);
            // Centered vertically, with its center one button width from the right edge, e.g. bar
            // 320 and button 44 give x = 276.
            _buttonNext.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _buttonNext.getFrame().width(), _barNavigation.getBounds().height() / 2));
        }
    }

    @Override
    public void scrollEnded(IObservableScrollView sender, boolean decelerating)
    {
        super.scrollEnded(sender, decelerating);

        // Nothing snaps while the scroll is still decelerating; only a call with decelerating
        // false moves to a page boundary.
        if (decelerating)
        {
            return;
        }

        // Target offset is the rounded page times the page width, e.g. scrollX 440 at width 300
        // snaps to 300; no scroll is issued when already there.
        int x = getCurrentPage() * _viewScrollHorizontal.getLayoutParams().width;
        if (x != _viewScrollHorizontal.getScrollX())
        {
            _viewScrollHorizontal.scrollTo(x, 0, true);
        }

        updateState();
    }
}
