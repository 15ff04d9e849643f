package com.alsator.p865.valueObjects;

/**
 * Video. The FileHash resource holds the local path of the file.
 */
public class ContainerVideo extends ContainerTimelineBase {

    // Constructor
    public ContainerVideo() {
        super();
    }

    // Properties
    public String getFilePathVideo() {
        return readProperty("FileHash");
    }
    public String getText() {
        return readProperty("Text");
    }
}
