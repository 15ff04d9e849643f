/*
 * Gives the map image and pin image paths and the raw PinCenter and corner strings, and holds
 * their parsed forms as fields that callers set: one pin point and two corner coordinates. The
 * upper-left and lower-right corners are stored separately, so a full set of bounds needs both
 * setters to have run. Only the pin and user points can be read back here.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.view.controls.CustomView;

/**
 * Map image with a pin. The pin centre and the user position are in map pixels, the corners in
 * degrees.
 */
public class ContainerMap extends ContainerBase {

    // Constructor
    public ContainerMap() {
        super();
    }

    // Properties
    public String getFilePathMap() {
        // The map image path is read from the FileHash property, the key the PDF and live banner
        // containers also use for their main file.
        return readProperty("FileHash");
    }
    public String getFilePathPin() {
        return readProperty("PinFileHash");
    }
    public String getPinCenterString() {
        return readProperty("PinCenter");
    }
    public String getUpperLeftCornerCoordinateString() {
        return readProperty("UpperLeftCornerCoordinate");
    }
    public String getLowerRightCornerCoordinateString() {
        return readProperty("LowerRightCornerCoordinate");
    }
    /**
     * Null until setPinCenter is called, so readers of getPinCenter must handle a missing pin.
     */
    private CustomView.Point _pinCenter;
    public CustomView.Point getPinCenter() {
        return _pinCenter;
    }
    public void setPinCenter(CustomView.Point value) {
        _pinCenter = value;
    }
    private Coordinate _coordinateUpperLeft;
    public void setCoordinateUpperLeft(Coordinate value) {
        _coordinateUpperLeft = value;
    }
    private Coordinate _coordinateLowerRight;
    public void setCoordinateLowerRight(Coordinate value) {
        _coordinateLowerRight = value;
    }
    private CustomView.Point _userCenter;
    public CustomView.Point getUserCenter() {
        return _userCenter;
    }

    // Types
    public class Coordinate {
        /**
         * Both values default to 0.0 until their setters run.
         */
        private double _latitude;
        private double _longitude;

        public Coordinate() {
        }

        public double getLatitude() {
            return _latitude;
        }
        public void setLatitude(double value) {
            _latitude = value;
        }
        public double getLongitude() {
            return _longitude;
        }
        public void setLongitude(double value) {
            _longitude = value;
        }
    }
}
