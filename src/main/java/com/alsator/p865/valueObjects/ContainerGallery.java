package com.alsator.p865.valueObjects;

/**
 * Gallery of images and videos, shown inline as a preview. Adds no members.
 */
public class ContainerGallery extends ContainerBase {

    // Constructor
    public ContainerGallery() {
        super();
    }
}
