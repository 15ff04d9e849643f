/*
 * Renders a map image in a WebView, with a pin and a user-position marker drawn over it. updateMap
 * resolves the container's map and pin paths to content resources that have a known size and an
 * existing file. It then builds a small HTML page of absolutely positioned images and loads it
 * with the files directory as base. The page is rebuilt on show and whenever the container's user
 * center changes, and loading stops on hide.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.content.ContentResource;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.view.controls.CustomView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Locale;

public class ContainerMapTemplate extends ContainerBaseTemplate
{

    //  main map container
    private ContainerMap _mapContainer;
    private WebView _viewWeb;

    public ContainerMapTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _mapContainer = (ContainerMap)container;
    }

    /**
     * Returns null unless the value maps to a resource with a path, a nonzero pixel width and
     * height, and a file on disk, so a non-null result can be relied on for all of these.
     */
    private ContentResource getResourceForValue(String value)
    {
        if (value == null )
        {
            return null;
        }

        ContentResource resource = (ContentResource) _mapContainer.getPropertyWithValue(value);
        if (resource == null)
        {
            return null;
        }

        if (resource.getValue() == null)
        {
            //  resource not found
            return null;
        }

        if (resource.getPixelWidth() == 0 || resource.getPixelHeight() == 0)
        {
            return null;
        }

        File file = new File(resource.getValue());
        if (!file.exists())
        {
            return null;
        }

        return resource;
    }

    private void updateMap()
    {
        // Without a map path there is nothing to draw, and the web view keeps whatever it last
        // showed.
        if (_mapContainer.getFilePathMap() == null)
        {
            return;
        }

        ContentResource contentResourceMap = getResourceForValue(_mapContainer.getFilePathMap());
        if (contentResourceMap == null || contentResourceMap.getPixelWidth() == 0)
        {
            //  map not found
            return;
        }

        ContentResource contentResourcePin = getResourceForValue(_mapContainer.getFilePathPin());
        File fileCenter = new File(Globals.directoryFiles(), "icon_map_pin");
        // Locale.US keeps the pixel numbers as ASCII digits under any device locale. Images are
        // referenced by file name only, which the base URL resolves against the files directory.
        String contentHTML = String.format(Locale.US, "<div style=\"width:%dpx; height:%dpx; background-image:url('%s')\">", contentResourceMap.getPixelWidth(), contentResourceMap.getPixelHeight(), new File(contentResourceMap.getValue()).getName());

        if (contentResourcePin != null && _mapContainer.getPinCenter() != null)
        {
            // The pin is shifted left and up by a quarter of its own size; a 40 by 60 pin at (200,
            // 150) is placed at left 190, top 135.
            contentHTML += String.format(Locale.US, "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", new File(contentResourcePin.getValue()).getName(), _mapContainer.getPinCenter().x - contentResourcePin.getPixelWidth() / 4, _mapContainer.getPinCenter().y - contentResourcePin.getPixelHeight() / 4);
        }
        
        // The user marker needs its icon file and a center other than (0, 0); a center at (0, 0)
        // draws no marker.
        if (fileCenter.exists() && _mapContainer.getUserCenter() != null && !(new CustomView.Point(0 ,0)).pointEqualToPoint(_mapContainer.getUserCenter()))
        {
            Bitmap bitmapCenter = BitmapFactory.decodeFile(fileCenter.getAbsolutePath());
            // Centers the icon on the user position: a 32 by 32 icon at (100, 100) gets left 84,
            // top 84.
            contentHTML += String.format(Locale.US, "<img src=\"%s\" style=\"position:absolute; left:%dpx; top:%dpx\"/>", fileCenter.getName(), _mapContainer.getUserCenter().x - bitmapCenter.getWidth() / 2, _mapContainer.getUserCenter().y - bitmapCenter.getHeight() / 2);
        }
        
        contentHTML += "</div>";
        String baseUrl = "file://" + Globals.directoryFiles().getPath() + "/";

        _viewWeb.loadDataWithBaseURL(baseUrl, contentHTML, "text/html", "utf-8", null);
    }

    @Override
    public void show()
    {
        super.show();
        updateMap();
    }

    @Override
    public void hide()
    {
        super.hide();
        _viewWeb.stopLoading();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The web view takes the scroll view's layout params, so it fills the same area.
        addView(_viewWeb = new WebView(getContext()), _viewScroll.getLayoutParams());
        WebSettings webSettings = _viewWeb.getSettings();
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        _viewWeb.getSettings().setLoadWithOverviewMode(true);
        _viewWeb.getSettings().setUseWideViewPort(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getSource() == _mapContainer)
        {
            // Only userCenter changes on the map container rebuild the page; all other events are
            // ignored here.
            if (evt.getPropertyName().equals("userCenter"))
            {
                updateMap();
            }
        }
    }
}
