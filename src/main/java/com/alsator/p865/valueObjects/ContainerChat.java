package com.alsator.p865.valueObjects;

/**
 * One-to-one chat with the user whose identifier is the target.
 */
public class ContainerChat extends ContainerMessages {

    // Constructor
    public ContainerChat() {
        super();
    }

    // Properties
    private ContainerUser _userChat;
    public ContainerUser getUserChat() {
        return _userChat;
    }
    public void setUserChat(ContainerUser value) {
        _userChat = value;
    }
}
