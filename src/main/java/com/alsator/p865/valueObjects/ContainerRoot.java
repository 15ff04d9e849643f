package com.alsator.p865.valueObjects;

/**
 * Root of a loaded project. Its direct children include the language containers.
 */
public class ContainerRoot extends ContainerBase {

    // Constructor
    public ContainerRoot() {
        super();
    }
}
