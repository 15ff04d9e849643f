package com.alsator.p865.valueObjects;

/**
 * Chatbot message of a conversation. Adds no members.
 */
public class ContainerChatbotMessage extends ContainerBase {

    // Constructor
    public ContainerChatbotMessage() {
        super();
    }
}
