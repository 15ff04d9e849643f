package com.alsator.p865.valueObjects;

import com.content.ContentResource;

import java.util.Date;

/**
 * Recommendation tile. As a link, its target is resolved from TargetName.
 */
public class ContainerRecommendationsTile extends ContainerLink {

    // Constructor
    public ContainerRecommendationsTile() {
        super();
    }

    // Properties
    /**
     * "1" means popular. The parsed value is kept in the popular field.
     */
    public String getIsPopularString() {
        return readProperty("IsPopular");
    }
    private boolean _popular;
    public boolean isPopular() {
        return _popular;
    }
    public void setPopular(boolean value) {
        _popular = value;
    }
    /**
     * Dates in the format yyyy-MM-dd HH:mm. The parsed values are kept in the fields below.
     */
    public String getValidFromString() {
        return readProperty("ValidFrom");
    }
    public String getValidToString() {
        return readProperty("ValidTo");
    }
    private Date _validFrom;
    public void setValidFrom(Date value) {
        _validFrom = value;
    }
    private Date _validTo;
    public void setValidTo(Date value) {
        _validTo = value;
    }
    /**
     * The tile image, or null when the tile has none.
     */
    public ContentResource getResource() {
        return (ContentResource) getPropertyWithName("PreviewFileHash");
    }
    public String getText() {
        return readProperty("Text");
    }
}
