package com.alsator.p865.valueObjects;

/**
 * Conversation partners, newest first. The search term limits them to matching messages.
 */
public class ContainerInbox extends ContainerFolder {

    // Constructor
    public ContainerInbox() {
        super();
    }

    // Properties
    private String _searchTerm;
    public String getSearchTerm() {
        return _searchTerm;
    }
    public void setSearchTerm(String value) {
        _searchTerm = value;
    }
}
