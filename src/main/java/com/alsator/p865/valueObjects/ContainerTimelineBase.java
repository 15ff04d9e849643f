/*
 * Base for timeline entries. Title, subtitle and body text live in the container's string
 * properties, while a date-display int, icon and image resources and an edit command live in
 * fields. Getters for file-hash paths read string properties, so a resource object and its path
 * are kept apart. None of the setters in this class call notify.
 */
package com.alsator.p865.valueObjects;

import com.content.ContentResource;
import com.alsator.p865.commands.ICommand;

public class ContainerTimelineBase extends ContainerBase {
    
    // Constructor
    public ContainerTimelineBase() {
        super();
    }
    
    // Properties
    public static final String PropertyTimelineTitle = "TimeLineTitle";
    public String getTimelineTitle() {
        return readProperty(PropertyTimelineTitle);
    }
    /**
     * Writes through setProperty under the TimeLineTitle key, so the getter reads back what was
     * set here. That key's capitalisation differs from the subtitle and text keys, so use the
     * constants rather than typing keys.
     */
    public void setTimelineTitle(String value) {
        setProperty(PropertyTimelineTitle, value);
    }
    public static final String PropertyTimelineSubtitle = "TimelineSubtitle";
    public String getTimelineSubtitle() {
        return readProperty(PropertyTimelineSubtitle);
    }
    public void setTimelineSubtitle(String value) {
        setProperty(PropertyTimelineSubtitle, value);
    }
    public static final String PropertyTimelineDateShow = "TimelineDateShow";
    /**
     * Shares its key constant with getTimelineDateShowString but not its storage.
     * setTimelineDateShow never writes the TimelineDateShow property, so the two can hold
     * different values.
     */
    private int _timelineDateShow;
    public int getTimelineDateShow() {
        return _timelineDateShow;
    }
    public void setTimelineDateShow(int value) {
        _timelineDateShow = value;
    }
    public static final String PropertyTimelineText = "TimelineText";
    public String getTimelineText() {
        return readProperty(PropertyTimelineText);
    }
    public void setTimelineText(String value) {
        setProperty(PropertyTimelineText, value);
    }
    /**
     * Resource objects are set directly and are separate from the TimelineIconFileHash and
     * TimelineImageFileHash strings read below; setting a resource does not change those paths.
     */
    private ContentResource _timelineResourceIcon;
    public ContentResource getTimelineResourceIcon() {
        return _timelineResourceIcon;
    }
    public void setTimelineResourceIcon(ContentResource value) {
        _timelineResourceIcon = value;
    }
    private ContentResource _timelineResourceImage;
    public ContentResource getTimelineResourceImage() {
        return _timelineResourceImage;
    }
    public void setTimelineResourceImage(ContentResource value) {
        _timelineResourceImage = value;
    }
    public String getTimelineDateShowString() {
        return readProperty(PropertyTimelineDateShow);
    }
    public static final String PropertyTimelineFilePathIcon = "TimelineIconFileHash";
    public String getTimelineFilePathIcon() {
        return readProperty(PropertyTimelineFilePathIcon);
    }
    public static final String PropertyTimelineFilePathImage = "TimelineImageFileHash";
    public String getTimelineFilePathImage() {
        return readProperty(PropertyTimelineFilePathImage);
    }
    
    // Commands
    private ICommand _commandEdit;
    public ICommand getCommandEdit() {
        return _commandEdit;
    }
    /**
     * Stays null until set and is stored without notification.
     */
    public void setCommandEdit(ICommand value) {
        _commandEdit = value;
    }
}
