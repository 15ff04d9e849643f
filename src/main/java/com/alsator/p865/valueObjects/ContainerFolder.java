package com.alsator.p865.valueObjects;

/**
 * Folder of containers. Its children are the entries shown in the list.
 */
public class ContainerFolder extends ContainerTimelineBase {

    // Constructor
    public ContainerFolder() {
        super();
    }

    // Properties
    /**
     * Parsed from the MarginVertical property on every call. A missing or empty value gives 0.
     */
    public int getMarginVertical() {
        String value = readProperty("MarginVertical");
        if (value == null || value.length() == 0) {
            return 0;
        }
        return Integer.parseInt(value);
    }
}
