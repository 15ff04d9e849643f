/*
 * Folder view for the inbox that adds a new-chat button after the folder's children whenever
 * starting a chat is allowed. The button sits in the folder's child list like any other entry and
 * runs the start-chat command when clicked.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerInboxTemplate extends ContainerFolderTemplate
{
    private CustomButton _buttonChatNew;

    public ContainerInboxTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void buttonClicked(View sender)
    {
        super.buttonClicked(sender);

        if (sender == _buttonChatNew)
        {
            executeCommand(_container.getCommandStartChat(), null);
        }
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _buttonChatNew = baseViewCreateButtonWithText(R.string.InboxNewChat);
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        ArrayList<Object> children = new ArrayList<Object>();
        // A null child list yields an empty copy, so the button can still be the only entry.
        if (_folderContainer.getChildren() != null)
        {
            children.addAll(_folderContainer.getChildren());
        }

        // The button is appended last and only while the start-chat command can execute.
        if (_container.getCommandStartChat().canExecute(null))
        {
            children.add(_buttonChatNew);
        }
        return children;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child)
    {
        // The button gets the default margin only when _children holds a single entry and the
        // child asked about is the button.
        if (_children.size() == 1 && child == _buttonChatNew)
        {
            return Styles.marginDefault();
        }
        else
        {
            return super.folderTemplateMarginBeforeChild(child);
        }
    }

    @Override
    protected String baseTemplateGetNavigtionTitle()
    {
        return getContext().getResources().getString(R.string.InboxNavigationTitle);
    }
}
