package com.alsator.p865.valueObjects;

/**
 * Timeline: its children are rebuilt from the stored timeline entries.
 */
public class ContainerTimeline extends ContainerFolder {

    // Constructor
    public ContainerTimeline() {
        super();
    }
}
