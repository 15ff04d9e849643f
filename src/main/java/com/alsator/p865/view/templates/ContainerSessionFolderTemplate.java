/*
 * Adds a sessions header under the navigation bar of a folder template and lists as children only
 * the sessions that header reports as visible. loadView builds the base layout first, then places
 * the header and pushes the scroll view down by the header's height. When the header reports a
 * change in visible sessions, the scroll position is reset and the folder layout is rebuilt from
 * folderTemplateGetSortedChilren. Children are laid out with no margin before or after them.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SessionsHeader;

import java.util.ArrayList;

public class ContainerSessionFolderTemplate extends ContainerFolderTemplate implements SessionsHeader.Listener
{
    private SessionsHeader _headerSessions;

    public ContainerSessionFolderTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _headerSessions = new SessionsHeader(_folderContainer.getChildren(), getContext());
        addView(_headerSessions);
        // The header spans the full width, starts at the navigation bar's bottom and keeps the
        // height it gave itself.
        _headerSessions.setFrame(new CustomView.Rect(0, _barNavigation.getFrame().bottom(), getBounds().width(), _headerSessions.getFrame().height()));
        _headerSessions.setHeaderListener(this);

        CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        rectScroll.origin.y = _headerSessions.getFrame().bottom();
        // Shrinks the height by the distance the top moved, so the bottom edge stays put; e.g.
        // scroll at y=100 with height 500 and header bottom at 160 gives y=160 and height 440.
        rectScroll.size.height -= rectScroll.origin.y - CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()).origin.y;
        _viewScroll.setLayoutParams(rectScroll.toLayoutParams());
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        ArrayList<Object> arrChildren = new ArrayList<>();
        // A null result yields an empty list, so the folder then shows no children.
        ArrayList<ContainerSession> sessionsVisible = _headerSessions.getSessionsVisible();
        if (sessionsVisible != null)
        {
            for (ContainerSession session : sessionsVisible)
                arrChildren.add(session);
        }
        return arrChildren;
    }

    public void sessionHeaderVisibleSessionsChanged(SessionsHeader sessionsHeader)
    {
        // Resets to the top before relayout so the new list is not shown at the old offset.
        _viewScroll.setScrollY(0);
        folderTemplateUpdateLayout();
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child)
    {
        return 0;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child)
    {
        return 0;
    }
}
