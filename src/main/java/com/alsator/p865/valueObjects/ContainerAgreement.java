package com.alsator.p865.valueObjects;

/**
 * Agreement stored as the user metadata with the given id ("1" agreed, "0" not).
 */
public class ContainerAgreement extends ContainerBase {

    // Constructor
    public ContainerAgreement() {
        super();
    }

    // Properties
    private Integer _metadataId;
    public String getMetadataIdString() {
        return readProperty("MetadataId");
    }
    public Integer getMetadataId() {
        return _metadataId;
    }
    public void setMetadataId(Integer value) {
        _metadataId = value;
    }
    public static final String PropertyHasAgreed = "hasAgreed";
    private boolean _hasAgreed;
    public boolean getHasAgreed() {
        return _hasAgreed;
    }
    /**
     * Sends "hasAgreed" only when the value changes.
     */
    public void setHasAgreed(boolean value) {
        if (value != _hasAgreed) {
            _hasAgreed = value;
            notify(PropertyHasAgreed);
        }
    }
}
