/*
 * Chat screen on top of the messages template: it places a user header for the chat's user at the
 * top of the scroll view's area and pushes the scroll view down below it, plus one default margin.
 * initialize expects the data object to be a ContainerChat. The header is shown on load and hidden
 * on unload. Children that are containers get preview templates from the selector, other children
 * fall back to the parent's choice, and every child gets the default margin before it.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

public class ContainerChatTemplate extends ContainerMessagesTemplate {

    private UserHeaderView _headerUser;

    private ContainerChat _chatContainer;

    public ContainerChatTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object data) {
        super.initialize(data);

        // The cast throws ClassCastException if the data is not a ContainerChat.
        _chatContainer = (ContainerChat) data;
    }

    // MARK: Lifecycle

    @Override
    public void load() {
        super.load();

        _headerUser.show();
    }

    @Override
    public void unload() {
        super.unload();

        _headerUser.hide();
    }

    // MARK: View

    @Override
    protected void loadView() {
        super.loadView();

        CustomView.Rect rectListPrivate = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());

        addView(_headerUser = new UserHeaderView(_chatContainer.getUserChat(), getContext()));
        // The header starts with height 0 at the scroll view's old top, and its reported bottom is
        // read immediately below to position the list.
        _headerUser.setFrame(new CustomView.Rect(0, rectListPrivate.top(), getBounds().width(), 0));

        rectListPrivate.origin.y = _headerUser.getFrame().bottom();
        rectListPrivate.origin.y += Styles.marginDefault();
        // The height shrinks by exactly as much as the top moved, so the scroll view's bottom edge
        // stays put; for example, old top 100, header bottom 100 and margin 8 give a top of 108
        // and a height 8 smaller.
        rectListPrivate.size.height -= (rectListPrivate.origin.y - (CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()).top()));

        _viewScroll.setLayoutParams(rectListPrivate.toLayoutParams());
    }

    // MARK: Helpers

    @Override
    protected Object folderTemplateViewForChild(Object object) {
        if (object instanceof ContainerBase) {
            return ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase) object, getContext());
        }

        return super.folderTemplateViewForChild(object);
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object object) {
        // The same default margin is used regardless of the child object.
        return Styles.marginDefault();
    }
}
