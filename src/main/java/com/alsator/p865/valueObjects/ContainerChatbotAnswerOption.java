package com.alsator.p865.valueObjects;

/**
 * Chatbot answer chosen from given options. Adds no members.
 */
public class ContainerChatbotAnswerOption extends ContainerBase {

    // Constructor
    public ContainerChatbotAnswerOption() {
        super();
    }
}
