package com.alsator.p865.valueObjects;

/**
 * PDF document. The FileHash resource holds the local path of the file.
 */
public class ContainerPDF extends ContainerTimelineBase {

    // Constructor
    public ContainerPDF() {
        super();
    }

    // Properties
    public String getFilePathPDF() {
        return readProperty("FileHash");
    }
}
