/*
 * A terms-and-privacy step that supplies the terms URL and the navigation title from string
 * resources; loading, the WebView and the agree bar all come from
 * ContainerWizardBaseTermsPrivacyTemplate.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardTermsTemplate extends ContainerWizardBaseTermsPrivacyTemplate
{

    public ContainerWizardTermsTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }




    /**
     * Customization
     */
    protected String wizardBaseTermsPrivacyGetUrl()
    {
        return this.getContext().getResources().getString(R.string.WizardTermsUrl);
    }
    protected String baseTemplateGetNavigtionTitle()
    {
        return this.getContext().getResources().getString(R.string.WizardTermsNavigationTitle);
    }
}
