package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Date;

/**
 * Agenda session with start, end and speakers. The dates are parsed from their string properties
 * when the project loads.
 */
public class ContainerSession extends ContainerFolder {

    // Constructor
    public ContainerSession() {
        super();
    }

    // Properties
    /**
     * Dates in the format yyyy-MM-dd HH:mm.
     */
    public String getStartsOnString() {
        return readProperty("StartsOn");
    }
    public String getEndsOnString() {
        return readProperty("EndsOn");
    }
    /**
     * Comma-separated speaker identifiers, not trimmed.
     */
    public String getSpeakerIdentifiersString() {
        return readProperty("SpeakerIdentifiers");
    }
    private Date _startsOn;
    public Date getStartsOn() {
        return _startsOn;
    }
    public void setStartsOn(Date value) {
        _startsOn = value;
    }
    private Date _endsOn;
    public Date getEndsOn() {
        return _endsOn;
    }
    public void setEndsOn(Date value) {
        _endsOn = value;
    }
    /**
     * Stays null until the first speaker is linked.
     */
    private ArrayList<ContainerSpeaker> _speakers;
    public ArrayList<ContainerSpeaker> getSpeakers() {
        return _speakers;
    }
    public void setSpeakers(ArrayList<ContainerSpeaker> value) {
        _speakers = value;
    }
}
