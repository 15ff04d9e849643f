package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;

import com.alsator.p865.valueObjects.ContainerBase;

/**
 * Base of the dialog templates DialogView shows over everything: no navigation or tab bar, and a
 * dimmed background over the whole screen.
 */
public class DialogBaseTemplate extends ContainerBaseTemplate
{
    public DialogBaseTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // Black at 178 of 255, as the tab menu's dimming.
        setBackgroundColor(Color.argb(178, 0, 0, 0));
    }

    /**
     * Called by DialogView once the dialog has been shown.
     */
    public void showCompleted(boolean animated)
    {
    }

    public long getDefaultAnimationDuration()
    {
        return 300;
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
}
