package com.alsator.p865.valueObjects;

/**
 * Tab bar definition. Its children become the tab buttons; a child with children of its own opens
 * a menu.
 */
public class ContainerNavigation extends ContainerBase {

    // Constructor
    public ContainerNavigation() {
        super();
    }
}
