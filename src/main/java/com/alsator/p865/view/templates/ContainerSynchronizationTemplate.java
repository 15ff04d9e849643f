/*
 * Shows a synchronization progress screen: a spinning activity indicator, a centered wait message
 * below it, and a progress label laid over the indicator showing items done out of items total.
 * loadView discards the base content and scroll views and builds a new content view, centered
 * vertically in the space below the navigation bar. updateState rewrites the progress text and
 * runs on load and whenever the container reports a change to countItemsDone or countItemsTotal.
 * updateState needs _labelProgress, which only loadView creates. No tab bar is loaded.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerSynchronizationTemplate extends ContainerBaseTemplate
{
    private ContainerSynchronization _synchronizationContainer;
    private TextView _labelProgress;

    public ContainerSynchronizationTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object object)
    {
        super.initialize(object);

        // Throws ClassCastException if the container is not a ContainerSynchronization.
        _synchronizationContainer = (ContainerSynchronization)object;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // The format string receives the done count first and the total count second.
        _labelProgress.setText(String.format(getContext().getString(R.string.SynchronizationProgress), _synchronizationContainer.getCountItemsDone(), _synchronizationContainer.getCountItemsTotal()));
    }

    @Override
    public void load()
    {
        super.load();

        updateState();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // Drops the base content and scroll views so the screen holds only the centered content
        // built below; nulling the field leaves no reference to the removed scroll view.
        _viewContent.removeFromSuperview();
        removeView(_viewScroll);
        _viewScroll = null;

        _viewContent = new CustomView(getContext());
        addView(_viewContent);
        // Width is inset by the default margin on both sides; height starts at 0 and is set at the
        // end, once the wait label's bottom is known.
        _viewContent.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, getBounds().width() - Styles.marginDefault() * 2, 0));

        CustomActivityIndicatorView indicator = new CustomActivityIndicatorView(getContext());
        _viewContent.addView(indicator);
        indicator.setStyle(4);
        // Puts the indicator at the top of the content view, centered horizontally.
        indicator.setCenter(new CustomView.Point(_viewContent.getBounds().width() / 2, indicator.getFrame().height() / 2));
        indicator.setIsAlwaysVisible(true);
        indicator.setIsAnimating(true);

        TextView labelWait = createLabelWithText(R.string.SynchronizationPleaseWait);
        CustomView.Rect rectWait = CustomView.Rect.fromLayoutParams(labelWait.getLayoutParams());
        // Centers the label horizontally and places it one margin below the indicator.
        rectWait.origin.x = (_viewContent.getBounds().width() - rectWait.width()) / 2;
        rectWait.origin.y = indicator.getFrame().bottom() + Styles.marginDefault();
        labelWait.setLayoutParams(rectWait.toLayoutParams());

        // the progress label is laid over the activity indicator
        _labelProgress = createLabelWithText("");
        // Reuses the indicator's layout params, so the progress text occupies the indicator's
        // position and size and appears on top of it.
        _labelProgress.setLayoutParams(indicator.getLayoutParams());
        _labelProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.ConvertSPToPX(24.0f));

        CustomView.Rect rectContent = _viewContent.getFrame();
        // Content height ends at the wait label's bottom, the lowest element.
        rectContent.size.height = rectWait.bottom();
        // Centers the content in the area below the navigation bar; e.g. bounds height 800,
        // navigation bottom 100 and content height 200 give y = 100 + (800 - 100 - 200) / 2 = 350.
        rectContent.origin.y = _barNavigation.getFrame().bottom() + (getBounds().height() - _barNavigation.getFrame().bottom() - rectContent.height()) / 2;
        _viewContent.setFrame(rectContent);
    }

    private TextView createLabelWithText(int stringResourceId)
    {
        return createLabelWithText(getContext().getString(stringResourceId));
    }

    /**
     * Adds the label to _viewContent, so _viewContent must already exist. The label is measured
     * for multi-line text within the content width less two margins and placed at x=0, y=0;
     * callers reposition it.
     */
    private TextView createLabelWithText(String strText)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);
        label.setGravity(Gravity.CENTER);

        label.setTextColor(Color.BLACK);
        label.setTypeface(Styles.fontMedium());
        // Text is 75 percent of the secondary font size, in pixels.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize2() * 0.75f);
        label.setSingleLine(false);

        label.setText(strText);

        CustomView.Rect rectLabel = new CustomView.Rect(0, 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
        CustomView.Size labelSize = customViewMeasureViewWithMaxWidth(label, rectLabel.width());
        rectLabel.size.height = labelSize.height;
        label.setLayoutParams(rectLabel.toLayoutParams());

        return label;
    }

    @Override
    protected boolean baseTemplateLoadsBarTab()
    {
        return false;
    }

    @Override
    protected String baseTemplateGetNavigtionTitle()
    {
        return getContext().getResources().getString(R.string.SynchronizationNavigationTitle);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if (evt.getPropertyName().equals("countItemsDone") || evt.getPropertyName().equals("countItemsTotal"))
            updateState();
    }
}
