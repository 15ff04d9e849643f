package com.alsator.p865.valueObjects;

/**
 * Agenda: a folder of sessions, shown grouped by day.
 */
public class ContainerSessionFolder extends ContainerFolder {

    // Constructor
    public ContainerSessionFolder() {
        super();
    }
}
