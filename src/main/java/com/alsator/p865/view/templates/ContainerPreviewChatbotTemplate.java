/*
 * Shows a chatbot container as a user-style header card. After the base preview layout, the
 * content view is discarded and a UserHeaderView is built from the chatbot's title, company, job
 * and icon. The card's height follows the header's frame. The header is shown and hidden with load
 * and unload. Selecting the header is forwarded as a click on the whole card, which the base turns
 * into the container's select command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.content.ContentResource;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.UserHeaderView;

public class ContainerPreviewChatbotTemplate extends ContainerPreviewBaseTemplate implements UserHeaderView.IUserHeaderViewListener
{
    private ContainerChatbot _chatbotContainer;
    
    private UserHeaderView _viewUserHeader;
    
    public ContainerPreviewChatbotTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }
    
    @Override
    protected void initialize(Object container) 
    {
        super.initialize(container);
        
        _chatbotContainer = (ContainerChatbot)container;
    }
    
    @Override
    public void load() 
    {
        super.load();
        
        _viewUserHeader.show();
    }
    
    @Override
    public void unload() 
    {
        super.unload();
        
        _viewUserHeader.hide();
    }
    
    @Override
    public void userHeaderViewSelected(UserHeaderView header)
    {
        this.buttonClicked(this);
    }
    
    @Override
    protected void loadView() 
    {
        super.loadView();
        
        // Removes the content view the base class placed directly in this card, leaving only the
        // header.
        _viewContent.removeFromSuperview();
        
        _viewScroll = null;
        _viewContent = null;
        
        // A temporary user object carries the chatbot data in the form the header view displays.
        ContainerUser user = new ContainerUser();
        
        user.setTitle(_chatbotContainer.getTitle());
        user.setValueForMetadata(_chatbotContainer.getCompany(), Users.MetadataCompany);
        user.setValueForMetadata(_chatbotContainer.getJob(), Users.MetadataJob);
        
        // The icon is read as a ContentResource under the IconFileHash property name.
        user.setPhoto((ContentResource)_chatbotContainer.getPropertyWithName("IconFileHash"));
        
        addView(_viewUserHeader = new UserHeaderView(user, getContext()));
        
        // resize to minimum
        _viewUserHeader.setFrame(new Rect(0, 0, getBounds().width(), 0));
        
        _viewUserHeader.setListener(this);
        
        // The header's frame bottom is read after this show and hide pair, and the card's height
        // is set from it.
        _viewUserHeader.show();
        _viewUserHeader.hide();
        
        Rect frame = getFrame();
        
        frame.size.height = _viewUserHeader.getFrame().bottom();
        
        setFrame(frame);
    }
    
    @Override
    protected boolean previewBaseTemplateHasColoredBar() 
    {
        return false;
    }
}
