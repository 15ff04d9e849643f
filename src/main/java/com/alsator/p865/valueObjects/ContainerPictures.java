/*
 * Pictures container that adds nothing to ContainerBase beyond its own type.
 */
package com.alsator.p865.valueObjects;

public class ContainerPictures extends ContainerBase {
    
    // Constructor
    public ContainerPictures() {
        super();
    }
}
