/*
 * Read-only view of a language folder's code and two colours, returned as the raw strings
 * readProperty gives for each key, with no parsing or validation.
 */
package com.alsator.p865.valueObjects;

public class ContainerLanguage extends ContainerFolder {
    
    // Constructor
    public ContainerLanguage () {
        super();
    }
    
    // Properties
    public String getTwoDigitISOCode() {
        return readProperty("TwoDigitISOCode");
    }
    public String getColor1String() {
        return readProperty("Color1");
    }
    public String getColor2String() {
        return readProperty("Color2");
    }
}
