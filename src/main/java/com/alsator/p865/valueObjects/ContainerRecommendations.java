package com.alsator.p865.valueObjects;

/**
 * Recommendation tiles in two tabs: all tiles under the title, popular tiles under TitlePopular.
 */
public class ContainerRecommendations extends ContainerBase {

    // Constructor
    public ContainerRecommendations() {
        super();
    }

    // Properties
    /**
     * Null when the property is missing, which hides the popular tab.
     */
    public String getTitlePopular() {
        return readProperty("TitlePopular");
    }
    /**
     * The selected tab and the scroll position are view state only and send no notification.
     */
    private boolean _popularSelected;
    public boolean isPopularSelected() {
        return _popularSelected;
    }
    public void setPopularSelected(boolean value) {
        _popularSelected = value;
    }
    private int _lastScrollPosition;
    public int getLastScrollPosition() {
        return _lastScrollPosition;
    }
    public void setLastScrollPosition(int value) {
        _lastScrollPosition = value;
    }
}
