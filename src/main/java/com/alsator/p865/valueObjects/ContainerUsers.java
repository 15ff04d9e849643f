package com.alsator.p865.valueObjects;

import java.util.Objects;

/**
 * List of users, filtered by the search term and ordered by the sort value.
 */
public class ContainerUsers extends ContainerFolder {

    // Constructor
    public ContainerUsers() {
        super();
    }

    // Properties
    public static final String PropertySearchTerm = "searchTerm";
    private String _searchTerm;
    public String getSearchTerm() {
        return _searchTerm;
    }
    /**
     * Sends "searchTerm" only when the value changes, including a change to or from null.
     */
    public void setSearchTerm(String value) {
        String oldValue = _searchTerm;
        if (!Objects.equals(value, oldValue)) {
            _searchTerm = value;
            notify(PropertySearchTerm, oldValue, value);
        }
    }
    /**
     * 2 sorts by first name, then last name; any other value by last name first.
     */
    private int _sort;
    public int getSort() {
        return _sort;
    }
    /**
     * True when the list is opened to pick a partner for a new chat.
     */
    private boolean _forNewChat;
    public boolean isForNewChat() {
        return _forNewChat;
    }
    public void setForNewChat(boolean value) {
        _forNewChat = value;
    }
}
