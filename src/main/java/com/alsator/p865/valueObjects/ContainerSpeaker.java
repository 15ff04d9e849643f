package com.alsator.p865.valueObjects;

import java.util.ArrayList;

/**
 * Speaker of sessions. A placeholder speaker names another speaker in UserIdentifier.
 */
public class ContainerSpeaker extends ContainerUser {

    // Constructor
    public ContainerSpeaker() {
        super();
    }

    // Properties
    public String getUserIdentifierString() {
        return readProperty("UserIdentifier");
    }
    /**
     * Stays null until the first session is linked.
     */
    private ArrayList<ContainerSession> _sessions;
    public ArrayList<ContainerSession> getSessions() {
        return _sessions;
    }
    public void setSessions(ArrayList<ContainerSession> value) {
        _sessions = value;
    }
}
