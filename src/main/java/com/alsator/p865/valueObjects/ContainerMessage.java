/*
 * Timeline entry for a message. It holds a RequestMessage.ResponseMessage, the sending user's
 * container and two contact-related command slots. Every setter assigns the reference directly,
 * with no change check or notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerMessage extends ContainerTimelineBase {
    
    // Constructor
    public ContainerMessage() {
        super();
    }
    
    // Properties
    private RequestMessage.ResponseMessage _message;
    public RequestMessage.ResponseMessage getMessage() {
        return _message;
    }
    public void setMessage(RequestMessage.ResponseMessage value) {
        _message = value;
    }
    private ContainerUser _sender;
    public ContainerUser getSender() {
        return _sender;
    }
    public void setSender(ContainerUser value) {
        _sender = value;
    }
    
    // Commands
    private ICommand _commandContactVCard;
    public ICommand getCommandContactVCard() {
        return _commandContactVCard;
    }
    public void setCommandContactVCard(ICommand value) {
        _commandContactVCard = value;
    }
    private ICommand _commandContactConfirm;
    public ICommand getCommandContactConfirm() {
        return _commandContactConfirm;
    }
    public void setCommandContactConfirm(ICommand value) {
        _commandContactConfirm = value;
    }
}
