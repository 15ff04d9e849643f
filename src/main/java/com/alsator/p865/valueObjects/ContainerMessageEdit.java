/*
 * Editable message that adds a photo file and save and delete command slots to ContainerMessage.
 * Its setters only store references; unlike ContainerProfile's photo setter, setPhotoImage here
 * raises no notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

public class ContainerMessageEdit extends ContainerMessage {

    // Constructor
    public ContainerMessageEdit() {
        super();
    }

    // Properties
    private File _photoImage;

    public File getPhotoImage() {
        return _photoImage;
    }
    public void setPhotoImage(File value) {
        _photoImage = value;
    }
    
    // Commands
    private ICommand _commandSave;
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
    private ICommand _commandDelete;
    public ICommand getCommandDelete() {
        return _commandDelete;
    }
    public void setCommandDelete(ICommand value) {
        _commandDelete = value;
    }
}
