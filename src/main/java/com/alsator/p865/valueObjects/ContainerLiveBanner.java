package com.alsator.p865.valueObjects;

import com.content.ContentResource;

/**
 * Banner of rotating images over a background. Selecting it follows the link.
 */
public class ContainerLiveBanner extends ContainerLink {

    // Constructor
    public ContainerLiveBanner() {
        super();
    }

    // Properties
    public static final String PropertyResourceBackground = "FileHash";
    public ContentResource getResourceBackground() {
        return (ContentResource) getPropertyWithName(PropertyResourceBackground);
    }
}
