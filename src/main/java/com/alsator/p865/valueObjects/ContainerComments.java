package com.alsator.p865.valueObjects;

/**
 * Messages whose target is the commented container. Adds no members.
 */
public class ContainerComments extends ContainerMessages {

    // Constructor
    public ContainerComments() {
        super();
    }
}
