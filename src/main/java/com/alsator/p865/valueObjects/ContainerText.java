package com.alsator.p865.valueObjects;

/**
 * Text page. Its Text property may contain placeholders, which are replaced when it loads.
 */
public class ContainerText extends ContainerTimelineBase {

    // Constructor
    public ContainerText() {
        super();
    }

    // Properties
    public String getText() {
        return readProperty("Text");
    }
    /**
     * Writes back into the Text property, so everything that reads it gets the replaced text.
     */
    public void setText(String value) {
        setProperty("Text", value);
    }
}
