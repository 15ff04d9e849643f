/*
 * Shows a terms or privacy page in a WebView that takes the place of the base scroll content, with
 * agree and disagree buttons in a restyled tab bar. loadView must run before load, which loads the
 * URL from the subclass hook, and before unload, which stops loading. Agree runs the wizard
 * container's next command and disagree runs its skip command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardBaseTermsPrivacyTemplate extends ContainerBaseTemplate
{
    private WebView _webView;

    private CustomButton _buttonAgree;
    private CustomButton _buttonDisagree;




    /**
     * Initialization
     */
    public ContainerWizardBaseTermsPrivacyTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }




    /**
     * User interaction
     */
    protected void buttonClicked(View view)
    {
        // Both branches cast _container to a wizard container, so this template needs one.
        super.buttonClicked(view);




        // Agree
        if (view == _buttonAgree)
        {
            ((ContainerWizardBase)_container).getCommandNext().execute(null);
        }


        // Disagree
        else if (view == _buttonDisagree)
        {
            ((ContainerWizardBase)_container).getCommandSkip().execute(null);
        }
    }





    /**
     * Navigation
     */
    public void load()
    {
        // The URL hook returns null here; subclasses supply a string resource.
        super.load();


        // Load url
        _webView.loadUrl(this.wizardBaseTermsPrivacyGetUrl());
    }
    public void unload()
    {
        super.unload();


        // Stop load
        _webView.stopLoading();
    }





    /**
     * Customization
     */
    protected String wizardBaseTermsPrivacyGetUrl() { return null; }





    /**
     * View
     */
    protected void loadView()
    {
        super.loadView();


        // Resolve layout
        CustomView.Rect rectContent = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());


        // Content
        _viewContent.removeFromSuperview();
        // The old scroll's rect is reused for the WebView, both base fields are null afterwards,
        // and no WebViewClient is set here.
        _viewContent = null;

        this.removeView(_viewScroll);
        _viewScroll = null;


        // WebView
        _webView = new WebView(this.getContext());
        this.addView(_webView, 0);
        _webView.setLayoutParams(rectContent.toLayoutParams());



        // Settings
        WebSettings settings = _webView.getSettings();
        // The same zoom, viewport, JavaScript and DOM storage settings as a wide, fit-to-screen
        // page view.
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
    }





    /**
     * Tabs
     */
    protected boolean baseTemplateLoadsBarTab() { return true; }
    protected void baseTemplateLoadBarTab()
    {
        super.baseTemplateLoadBarTab();


        // Remove all subviews
        while (_barTab.getChildCount() > 0)
        {
            // Clearing every child leaves the bar holding only the two buttons built below.
            _barTab.removeViewAt(0);
        }


        // Style
        _barTab.setBackgroundColor(Color.rgb(49, 52, 61));


        // Create button agree
        _buttonAgree = this.baseTemplateCreateButton(_barTab, R.string.WizardTermsPrivacyButtonAgree);
        // Agree is first centered one margin in from the right edge and disagree one margin in
        // from the left; agree is then recentered mid-bar and disagree hidden, so only agree
        // shows.
        _buttonAgree.setCenter(new CustomView.Point(
            _barTab.getBounds().size.width - _buttonAgree.getFrame().size.width / 2 - Styles.marginDefault(),
            _barTab.getBounds().height() / 2)
        );
        // Create button disagree
        _buttonDisagree = this.baseTemplateCreateButton(_barTab, R.string.WizardTermsPrivacyButtonDisagree);
        _buttonDisagree.setCenter(new CustomView.Point(
            _buttonDisagree.getFrame().size.width / 2 + Styles.marginDefault(),
            _barTab.getBounds().height() / 2)
        );


        // Position
        _buttonAgree.setCenter(new CustomView.Point(_barTab.getBounds().width() / 2, _barTab.getBounds().height() / 2));


        // Visibility
        _buttonDisagree.setVisibility(View.GONE);
    }
    /**
     * The base implementation is not called, so navigation is not updated for this template.
     */
    protected void updateNavigation()
    {
        // Ignore
    }
}
