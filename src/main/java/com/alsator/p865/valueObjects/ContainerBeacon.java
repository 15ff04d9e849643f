package com.alsator.p865.valueObjects;

/**
 * Beacon given by its minor and major numbers. It is hidden from view.
 */
public class ContainerBeacon extends ContainerBase {

    // Constructor
    public ContainerBeacon() {
        super();
    }

    // Properties
    public String getMinorString() {
        return readProperty("Minor");
    }
    public String getMajorString() {
        return readProperty("Major");
    }
    private int _minor;
    public void setMinor(int value) {
        _minor = value;
    }
    private int _major;
    public void setMajor(int value) {
        _major = value;
    }
}
