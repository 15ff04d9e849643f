package com.alsator.p865.valueObjects;

/**
 * Chatbot answer typed in by the user. Adds no members.
 */
public class ContainerChatbotAnswerInput extends ContainerBase {

    // Constructor
    public ContainerChatbotAnswerInput() {
        super();
    }
}
