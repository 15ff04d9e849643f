package com.alsator.p865.valueObjects;

/**
 * The chatbot, previewed like a user with company, job and icon.
 */
public class ContainerChatbot extends ContainerBase {

    // Constructor
    public ContainerChatbot() {
        super();
    }

    // Properties
    public String getCompany() {
        return readProperty("Company");
    }
    public String getJob() {
        return readProperty("Job");
    }
}
