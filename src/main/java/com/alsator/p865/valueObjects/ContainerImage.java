/*
 * Adds image data to the timeline container: file-hash paths for the preview and full image read
 * from string properties, a caption text, a capture date, and save, previous and next command
 * slots.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.Date;

public class ContainerImage extends ContainerTimelineBase {
    
    // Constructor
    public ContainerImage() {
        super();
    }
    
    // Properties
    @Override
    public String getFilePathPreviewImage() {
        // Uses this class's FilePathPreviewImage key, whose text equals ContainerBase's
        // PropertyFilePathPreviewImage, so the result matches the inherited getter.
        return readProperty(FilePathPreviewImage);
    }
    public static final String FilePathPreviewImage = "PreviewFileHash";
    public String getFilePathImage() {
        return readProperty(FilePathImage);
    }
    public static final String FilePathImage = "FileHash";
    public String getText() {
        return readProperty("Text");
    }
    private Date _takenOn;
    public Date getTakenOn() {
        return _takenOn;
    }
    /**
     * Plain field with no notification and no tie to the string properties; it stays null until
     * set.
     */
    public void setTakenOn(Date value) {
        _takenOn = value;
    }
    
    // Commands
    private ICommand _commandSave;
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
    private ICommand _commandPrev;
    public ICommand getCommandPrev() {
        return _commandPrev;
    }
    public void setCommandPrev(ICommand value) {
        _commandPrev = value;
    }
    private ICommand _commandNext;
    public ICommand getCommandNext() {
        return _commandNext;
    }
    public void setCommandNext(ICommand value) {
        _commandNext = value;
    }
}
