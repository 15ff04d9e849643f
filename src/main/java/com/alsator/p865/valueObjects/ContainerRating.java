package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.List;

/**
 * Rating question inside a folder. A like replaces it with its recommendations, a dislike opens
 * the rating dialog.
 */
public class ContainerRating extends ContainerBase {

    // Constructor
    public ContainerRating() {
        super();
    }

    // Properties
    /**
     * Comma-separated link names or identifiers of the recommendation tiles.
     */
    public String getRecommendationsNames() {
        return readProperty("RecommendationsNames");
    }
    /**
     * Title of the recommendations container that replaces this rating. The name is spelled as its
     * callers use it.
     */
    public String getTitleRecommencations() {
        return readProperty("TitleRecommendations");
    }
    /**
     * Stays null until at least one tile was matched.
     */
    private List<ContainerRecommendationsTile> _recommendations;
    public List<ContainerRecommendationsTile> getRecommendations() {
        return _recommendations;
    }
    public void setRecommendations(List<ContainerRecommendationsTile> value) {
        _recommendations = value;
    }

    // Commands
    private ICommand _commandRate;
    public ICommand getCommandRate() {
        return _commandRate;
    }
    public void setCommandRate(ICommand value) {
        _commandRate = value;
    }
}
