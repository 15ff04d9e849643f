/*
 * Keeps a chatbot conversation's four raw values, IsMultiple, IsLinkedOnly, TriggeredAfter and
 * TriggeredUntil, readable as strings, and beside them typed fields that only their setters fill.
 * A caller reads each string, converts it, and stores the result through the setter of the same
 * name.
 */
package com.alsator.p865.valueObjects;

import java.util.Date;

/**
 * Chatbot conversation. The flags and dates are parsed from the string properties from outside.
 */
public class ContainerChatbotConversation extends ContainerBase {

    // Constructor
    public ContainerChatbotConversation() {
        super();
    }

    // Properties
    public String getIsMultipleString() {
        // Each string getter reads the property again on every call and neither reads nor updates
        // the typed fields below.
        return readProperty("IsMultiple");
    }
    public String getIsLinkedOnlyString() {
        return readProperty("IsLinkedOnly");
    }
    public String getTriggeredAfterString() {
        return readProperty("TriggeredAfter");
    }
    public String getTriggeredUntilString() {
        return readProperty("TriggeredUntil");
    }
    private boolean _isMultiple;
    public void setIsMultiple(boolean value) {
        _isMultiple = value;
    }
    private boolean _isLinkedOnly;
    public void setIsLinkedOnly(boolean value) {
        _isLinkedOnly = value;
    }
    /**
     * Nothing here requires TriggeredAfter to come before TriggeredUntil, and either date may stay
     * null.
     */
    private Date _triggeredAfter;
    public void setTriggeredAfter(Date value) {
        _triggeredAfter = value;
    }
    private Date _triggeredUntil;
    public void setTriggeredUntil(Date value) {
        _triggeredUntil = value;
    }
}
