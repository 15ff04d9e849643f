/*
 * Shows a website container in a WebView that takes the place of the base template's scroll and
 * content views. loadView builds the WebView and a centered activity indicator; load starts the
 * indicator, show loads the page on its first call only, and hide stops any load in progress. The
 * page comes from an unpacked ZIP, which has priority, or else from a plain path. When a page
 * finishes, the indicator is stopped and detached, and links with schemes other than http, https
 * and file are handed to the system.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;

import java.io.File;

public class ContainerWebsiteTemplate extends ContainerBaseTemplate
{
    /**
     * Same object as the container passed to initialize, cast to the website type; a container of
     * any other type makes that cast throw.
     */
    private ContainerWebsite _websiteContainer;

    private CustomActivityIndicatorView _viewActivityIndicator;
    private WebView _webView;

    /**
     * Set on the first show, so later show calls never reload the page.
     */
    private boolean _didInitiallyLoad;




    /**
     * Initialization
     */
    // Construction
    public ContainerWebsiteTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    protected void initialize(Object container)
    {
        super.initialize(container);

        _websiteContainer = (ContainerWebsite)container;
    }





    /**
     * Private methods
     */
    private void loadFromPathOrZip()
    {
        // The flag is set before loading, so a ZIP load that returns early is not retried on the
        // next show.
        if (_didInitiallyLoad)
        {
            return;
        }
        _didInitiallyLoad = true;

        // A ZIP path wins over a plain path; with neither set, nothing is loaded.
        if (_websiteContainer.getFilePathZIP() != null)
        {
            this.loadFromZip();
        }

        else if (_websiteContainer.getPath() != null)
        {
            this.loadFromPath();
        }
    }
    private void loadFromPath()
    {
        // Relies on loadView having created the indicator; onPageFinished stops it again.
        _viewActivityIndicator.setIsAnimating(true);


        String url = _websiteContainer.getPath();

        // Trim
        url = url.trim();

        // Fix for spaces
        url = url.replace(" ", "%20");

        // Add http
        if (!url.startsWith("http"))
        {
            url = "http://" + url;
        }


        // Load
        _webView.loadUrl(url);
    }
    private void loadFromZip()
    {
        // The uncompress command runs only when it exists and can execute; otherwise the method
        // returns without loading anything.
        if (_websiteContainer.getCommandUncompress() != null &&
            _websiteContainer.getCommandUncompress().canExecute(null))
        {
            _websiteContainer.getCommandUncompress().execute(null);
        }
        else
        {
            return;
        }


        // The folder is checked right after execute returns, so if its path is unset or absent on
        // disk at that moment, nothing is loaded.
        if (_websiteContainer.getFilePathZIPUncompressed() == null ||
            !new File(_websiteContainer.getFilePathZIPUncompressed()).exists())
        {
            return;
        }


        // File to load
        String fileToLoad = _websiteContainer.getFileToLoadAtStart();
        // A missing or blank start file falls back to index.html.
        if (fileToLoad != null)
        {
            fileToLoad = fileToLoad.trim();
        }
        if (fileToLoad == null || fileToLoad.isEmpty())
        {
            fileToLoad = "index.html";
        }


        // Path
        String path = _websiteContainer.getFilePathZIPUncompressed();
        if (path.startsWith("/"))
        {
            path = "file://" + path;
        }
        else
        {
            path = "file:///" + path;
        }

        // Make sure ends with a slash
        if (!path.endsWith("/")) path += "/";


        // Add file
        path += fileToLoad;


        // Load
        _webView.loadUrl(path);


        // Hide
        _viewActivityIndicator.setIsAnimating(false);
    }





    /**
     * Navigation
     */
    public void load()
    {
        super.load();

        // Needs loadView to have run first, since the indicator is created there.
        _viewActivityIndicator.setIsAnimating(true);
    }
    public void show()
    {
        super.show();

        // Only the first show loads content; the flag check in loadFromPathOrZip makes later calls
        // return at once.
        this.loadFromPathOrZip();
    }
    public void hide()
    {
        super.hide();

        // A page hidden mid-load is not restarted by the next show, because the load-once flag is
        // already set.
        _webView.stopLoading();
    }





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
        // The scroll's rect was read before these views are dropped, so the WebView can take the
        // same frame; from here on _viewContent and _viewScroll are null, and code that runs after
        // loadView must not use them.
        _viewContent = null;

        this.removeView(_viewScroll);
        _viewScroll = null;


        // WebView
        _webView = new WebView(this.getContext());
        // Index 0 puts the WebView beneath the indicator, which is added last and so draws on top.
        this.addView(_webView, 0);
        _webView.setLayoutParams(rectContent.toLayoutParams());



        // Settings
        WebSettings settings = _webView.getSettings();
        // Wide viewport plus overview mode lets pages lay out at their own width and open zoomed
        // out to fit; JavaScript, script-opened windows and DOM storage are enabled for page
        // content.
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);


        // Client
        _webView.setWebViewClient(new WebViewClient()
        {
            // Handles loading finished
            public void onPageFinished(WebView webView, String url)
            {
                super.onPageFinished(webView, url);

                if (_viewActivityIndicator != null)
                {
                    // The indicator is detached, but the field keeps its reference, so later
                    // setIsAnimating calls reach a view that is no longer shown.
                    _viewActivityIndicator.setIsAnimating(false);
                    if (_viewActivityIndicator.getParent()!=null)
                    {
                        ((ViewGroup)_viewActivityIndicator.getParent()).removeView(_viewActivityIndicator);
                    }
                }
            }

            // Handles link opening such as market:// and other app schemes (skype, etc.)
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Schemes other than http, https and file (market:, tel:, etc.) go to the system
                // as ACTION_VIEW. Returning true keeps the WebView from loading them, even when no
                // app can open them and the toast is shown. Returning false lets the WebView load
                // http, https and file pages, such as those of an unpacked ZIP, itself.
                if (url != null && !url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        webView.getContext().startActivity(intent);
                    }
                    catch (Exception e) {
                        Toast.makeText(webView.getContext(), R.string.IntentOpenErrorText, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });





        // Activity indicator
        _viewActivityIndicator = new CustomActivityIndicatorView(this.getContext());
        // Its center is the middle of the content rect, using integer halves; e.g. origin (0, 64)
        // and size 320 by 400 give (160, 264).
        this.addView(_viewActivityIndicator);

        _viewActivityIndicator.setStyle(2);


        // Position
        _viewActivityIndicator.setCenter(
        new CustomView.Point(
            rectContent.origin.x + rectContent.size.width / 2,
            rectContent.origin.y + rectContent.size.height / 2)
        );
    }





    /**
     * Keyboard and button handling
     */
    protected View baseViewKeyboardGetViewToResize()
    {
        // The WebView is the view resized for the keyboard.
        return _webView;
    }
    public boolean baseViewHandlesKeyboard()
    {
        // Returning true tells the base class that this template handles the keyboard.
        return true;
    }
}
