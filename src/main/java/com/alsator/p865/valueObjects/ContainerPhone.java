package com.alsator.p865.valueObjects;

/**
 * Phone number that is called when the container is selected.
 */
public class ContainerPhone extends ContainerBase {

    // Constructor
    public ContainerPhone() {
        super();
    }

    // Properties
    public String getNumber() {
        return readProperty("Number");
    }
}
