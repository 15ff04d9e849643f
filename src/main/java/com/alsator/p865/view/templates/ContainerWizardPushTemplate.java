/*
 * A wizard step about push notifications: it feeds the base stack a picture at index 0 and text at
 * index 1, then null so the item loop stops. It also replaces the next button label and the
 * navigation title with its own resources.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardPushTemplate extends ContainerWizardBaseTemplate
{

    public ContainerWizardPushTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }




    /**
     * Customization
     */
    protected Object wizardBaseTemplateGetContextAtIndex(int index)
    {
        // Picture
        if (index == 0)
        {
            return this.getContext().getResources().getDrawable(R.drawable.wizard_notifications);
        }
        // Text
        else if (index == 1)
        {
            return this.getContext().getResources().getString(R.string.WizardPushText);
        }


        // Else
        return null;
    }
    protected Integer wizardBaseTemplateGetButtonTextNext()
    {
        return R.string.WizardPushButtonNext;
    }
    protected String baseTemplateGetNavigtionTitle()
    {
        return this.getContext().getResources().getString(R.string.WizardPushNavigationTitle);
    }
}
