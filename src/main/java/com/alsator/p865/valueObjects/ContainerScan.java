package com.alsator.p865.valueObjects;

/**
 * Starts the QR code scanner when selected.
 */
public class ContainerScan extends ContainerBase {

    // Constructor
    public ContainerScan() {
        super();
    }
}
