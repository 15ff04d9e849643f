/*
 * Configures the inherited messages screen for notifications: the bar-function hook does nothing,
 * messages are not sorted ascending, the navigation title comes from a string resource, and the
 * view reports that it does not handle the keyboard.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerNotificationsTemplate extends ContainerMessagesTemplate 
{
    public ContainerNotificationsTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }
    
    @Override
    protected void messagesTemplateLoadBarFunctions() 
    {
    }

    @Override
    protected boolean messagesTemplateIsSortedASC() 
    {
        return false;
    }
    
    @Override
    protected String baseTemplateGetNavigtionTitle() 
    {
        return getContext().getResources().getString(R.string.NotificationsNavigationTitle);
    }
    
    @Override
    public boolean baseViewHandlesKeyboard() 
    {
        return false;
    }
}
