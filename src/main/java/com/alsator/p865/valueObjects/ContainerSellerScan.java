package com.alsator.p865.valueObjects;

/**
 * Scanner whose result opens a personalized website at the server address.
 */
public class ContainerSellerScan extends ContainerScan {

    // Constructor
    public ContainerSellerScan() {
        super();
    }

    // Properties
    public String getUrlServer() {
        return readProperty("UrlServer");
    }
}
