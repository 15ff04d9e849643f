/*
 * Lays out a wizard step as a vertical stack inside the base scroll content. Subclasses supply
 * items through the index hooks, and loadView places images, HTML text and views one below the
 * other using a running y offset. Below the items come a next button and a skip button, each shown
 * only when its command can execute or a subclass turns on custom button handling; the content
 * height is then set to the final offset. Clicks on these buttons run the container's next or skip
 * command, unless the custom-handling hook returns true.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardBaseTemplate extends ContainerBaseTemplate
{
    /**
     * Null when the container is not a wizard container; the button and click paths avoid using it
     * only when wizardBaseTemplateCustomButtonHandling returns true.
     */
    private ContainerWizardBase _wizardContainer;

    /**
     * Both stay null until loadView adds them, so a click on any other view matches neither.
     */
    protected CustomButton _buttonNext;
    protected CustomButton _buttonSkip;




    /**
     * Initialization
     */
    public ContainerWizardBaseTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    protected void initialize(Object container)
    {
        super.initialize(container);

        _wizardContainer = (container instanceof ContainerWizardBase) ? (ContainerWizardBase)container : null;
    }




    /**
     * User interaction
     */
    protected void buttonClicked(View view)
    {
        // The base handler runs first; if a subclass's custom-handling hook returns true, the
        // wizard commands below are skipped entirely.
        super.buttonClicked(view);




        // Custom button handling
        if (this.wizardBaseTemplateCustomButtonHandling()) return;




        // Next
        if (view == _buttonNext)
        {
            // The next button is only created when this command could execute, or when custom
            // handling is on, and in that case this line is never reached.
            _wizardContainer.getCommandNext().execute(null);
        }


        // Skip
        else if (view == _buttonSkip)
        {
            _wizardContainer.getCommandSkip().execute(null);
        }
    }




    /**
     * Customization
     */
    protected boolean wizardBaseTemplateCustomButtonHandling() { return false; }





    /**
     * View
     */
    protected void loadView()
    {
        super.loadView();
        // y is the top of the next item; with no items it stays at one default margin when the
        // buttons are placed.
        int y = Styles.marginDefault();


        // Content
        Object context;
        // The loop has no bound and ends only when the hook returns null, so a subclass must
        // return null past its last item; the default hook does this at index 0.
        for (int i=0; ; i++)
        {

            // Get context
            context = this.wizardBaseTemplateGetContextAtIndex(i);
            if (context == null) break;


            // Image
            if (context instanceof BitmapDrawable)
            {

                // Top margin
                if (i == 0) y = 0;


                // Drawable
                BitmapDrawable drawable = (BitmapDrawable)context;


                // Create view
                ImageView image = new ImageView(this.getContext());
                // A first item that is an image sits flush at the top, because y was reset to 0;
                // later images start at the current y.
                _viewContent.addView(image);


                // Assign drawable
                image.setImageDrawable(drawable);


                // Rect
                CustomView.Rect rectImage = new CustomView.Rect(0, y, 0, 0);


                // Resize
                // Should center
                if (this.wizardBaseTemplateGetScalingModeAtIndex(i) == ImageView.ScaleType.CENTER)
                {
                    // No resize required
                    // Size
                    rectImage.size.width = drawable.getIntrinsicWidth();
                    // Centered: the image keeps its intrinsic size and x is half the spare width,
                    // e.g. content 320 wide and an image 200 wide give x = 60; an image wider than
                    // the content gets a negative x.
                    rectImage.size.height = drawable.getIntrinsicHeight();

                    // Position
                    rectImage.origin.x = (_viewContent.getBounds().width() - rectImage.width()) / 2;
                }
                // Should fill
                else
                {
                    // Resize
                    // Size
                    rectImage.size.width = _viewContent.getBounds().width();
                    // Filled: the width matches the content and the height keeps the aspect ratio,
                    // e.g. content 320 wide and an image 640 by 400 give 320 / 640 * 400 = 200.
                    rectImage.size.height = (int)((float)rectImage.size.width / drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
                }


                // Assign rect
                image.setLayoutParams(rectImage.toLayoutParams());


                // Add y offset
                y = rectImage.bottom();
            }


            // String HTML
            else if (context instanceof String)
            {

                // Compute y
                y += Styles.marginDefault();


                // Create label
                String text = (String)context;
                // Text gets one extra margin above it; the label is built from the HTML string,
                // then shifted down to y.
                TextView label = this.baseTemplateCreateLabelHTML(_viewContent, text, Styles.marginDefault() * 2);


                // Add to view
                CustomView.Rect rectLabel = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).offset(0, y);
                // Example with a margin of 10 after a first image 200 high: the loop end lifts y
                // to 210, the margin above makes 220, and a label 50 high leaves y at 280, then
                // 290 after the loop's own margin.
                label.setLayoutParams(rectLabel.toLayoutParams());

                // Set text color
                label.setTextColor(Color.BLACK);


                // Add y offset
                y = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).bottom() + Styles.marginDefault();
            }


            // View
            else if (context instanceof View)
            {

                // Get view
                View view = (View)context;


                // Add to view
                if (view.getParent() != null)
                {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                // A view already attached elsewhere is detached first, because Android throws when
                // a child that already has a parent is added.
                _viewContent.addView(view);


                // Add to view
                CustomView.Rect rectView = CustomView.Rect.fromLayoutParams(view.getLayoutParams()).offset(0, y);
                view.setLayoutParams(rectView.toLayoutParams());


                // Add y offset
                y = CustomView.Rect.fromLayoutParams(view.getLayoutParams()).bottom() + Styles.marginDefault();
            }


            // Add y offset
            y += Styles.marginDefault();
        }




        // Positioning button
        boolean shouldAddButtonNext = this.wizardBaseTemplateCustomButtonHandling() ||
                                    (_wizardContainer.getCommandNext() != null && _wizardContainer.getCommandNext().canExecute(null));
        // Custom handling shows the button even without an executable command, and the || then
        // keeps _wizardContainer from being read.
        if (shouldAddButtonNext)
        {
            // Create button
            _buttonNext = this.baseViewCreateButtonWithText(this.wizardBaseTemplateGetButtonTextNext());


            // Add to view
            _buttonNext.setFrame(_buttonNext.getFrame().offset(0, y));


            // Style
            _buttonNext.setBackgroundColor(Styles.color1Default());


            // Add y offset
            y = _buttonNext.getFrame().bottom() + Styles.marginDefault();
        }


        // Positioning skip button
        boolean shouldAddButtonSkip = this.wizardBaseTemplateCustomButtonHandling() ||
                                    (_wizardContainer.getCommandSkip() != null && _wizardContainer.getCommandSkip().canExecute(null));
        // The skip button also needs a non-null text, so a subclass can hide it by returning null
        // from the skip text hook.
        if (shouldAddButtonSkip)
        {

            // Get text
            Integer textSkip = this.wizardBaseTemplateGetButtonTextSkip();


            // Anything?
            if (textSkip != null)
            {

                // Create button
                _buttonSkip = this.baseViewCreateButtonWithText(textSkip);


                // Add to view
                _buttonSkip.setFrame(_buttonSkip.getFrame().offset(0, y));


                // Style
                _buttonSkip.setBackgroundColor(Styles.color2Default());


                // Add y offset
                y = _buttonSkip.getFrame().bottom() + Styles.marginDefault();
            }
        }


        // Resize view content
        CustomView.Rect rectContent = _viewContent.getFrame();
        // The content height becomes the final cursor, so the scroll area reaches the last placed
        // element plus its trailing margin.
        rectContent.size.height = y;
        _viewContent.setFrame(rectContent);
    }
    /**
     * The default hooks give no items, centered images and the stock next and skip labels;
     * subclasses override them.
     */
    protected Object wizardBaseTemplateGetContextAtIndex(int index) { return null; }
    protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int index) { return ImageView.ScaleType.CENTER; }
    protected Integer wizardBaseTemplateGetButtonTextNext() { return R.string.WizardButtonNext; }
    protected Integer wizardBaseTemplateGetButtonTextSkip() { return R.string.WizardButtonSkip; }





    /**
     * Tabs
     */
    protected boolean baseTemplateLoadsBarTab() { return false; }





    /**
     * Navigation
     */
    protected String baseTemplateGetNavigtionTitle()
    {
        return this.getContext().getResources().getString(R.string.WizardNavigationTitle);
    }





    /**
     * View
     */
    protected CustomTextField baseTemplateCreateTextField()
    {
        // The created field is added to _viewContent, so callers get a control already placed in
        // the wizard content.
        CustomTextField textField = super.baseTemplateCreateTextField();


        // Add to view
        _viewContent.addView(textField);


        // Return
        return textField;
    }
    protected CustomButton baseViewCreateButtonWithText(int text)
    {
        // loadView relies on this: its buttons are already in the content when their frames are
        // offset.
        CustomButton button = super.baseViewCreateButtonWithText(text);


        // Add to content
        _viewContent.addView(button);


        // Return
        return button;

    }
}
