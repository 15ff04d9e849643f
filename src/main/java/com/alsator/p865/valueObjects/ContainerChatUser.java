package com.alsator.p865.valueObjects;

/**
 * Inbox row for a conversation partner. Only its type sets it apart from ContainerUser: selecting it opens a chat.
 */
public class ContainerChatUser extends ContainerUser {

    // Constructor
    public ContainerChatUser() {
        super();
    }
}
