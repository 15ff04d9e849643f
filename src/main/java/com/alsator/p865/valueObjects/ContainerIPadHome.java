package com.alsator.p865.valueObjects;

/**
 * Tablet home entry. It is removed from the tree on load. Adds no members.
 */
public class ContainerIPadHome extends ContainerBase {

    // Constructor
    public ContainerIPadHome() {
        super();
    }
}
