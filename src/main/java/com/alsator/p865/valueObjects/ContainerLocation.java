package com.alsator.p865.valueObjects;

/**
 * A place given by the Latitude and Longitude properties, in decimal degrees with a dot.
 */
public class ContainerLocation extends ContainerBase {

    // Constructor
    public ContainerLocation() {
        super();
    }

    // Properties
    public String getLatitudeString() {
        return readProperty("Latitude");
    }
    public String getLongitudeString() {
        return readProperty("Longitude");
    }
    /**
     * True when both coordinates are given and not empty.
     */
    public boolean hasLocationInformation() {
        return getLatitudeString() != null && getLatitudeString().length() > 0
                && getLongitudeString() != null && getLongitudeString().length() > 0;
    }
    public double getLatitude() {
        return Double.parseDouble(getLatitudeString());
    }
    public double getLongitude() {
        return Double.parseDouble(getLongitudeString());
    }
}
