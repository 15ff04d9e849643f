/*
 * Adds a profile photo and save, privacy, photo-remove and logout command slots to the user
 * container. Only the photo setter notifies; the command setters store references silently.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

public class ContainerProfile extends ContainerUser {
    
    // Constructor
    public ContainerProfile() {
        super();
    }

    // Properties
    public static final String PropertyPhotoImage = "PhotoImage";
    private File _photoImage;

    public File getPhotoImage() {
        return _photoImage;
    }
    /**
     * Compares File references, so a new File object for the same path counts as a change and
     * notifies under PhotoImage. Passing the current object again does nothing.
     */
    public void setPhotoImage(File value) {
        if (value != _photoImage) {
            _photoImage = value;
            notify(PropertyPhotoImage);
        }
    }
    
    // Commands
    private ICommand _commandSave;
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
    private ICommand _commandPrivacy;
    public ICommand getCommandPrivacy() {
        return _commandPrivacy;
    }
    public void setCommandPrivacy(ICommand value) {
        _commandPrivacy = value;
    }
    private ICommand _commandPhotoRemove;
    public ICommand getCommandPhotoRemove() {
        return _commandPhotoRemove;
    }
    public void setCommandPhotoRemove(ICommand value) {
        _commandPhotoRemove = value;
    }
    private ICommand _commandLogout;
    public ICommand getCommandLogout() {
        return _commandLogout;
    }
    public void setCommandLogout(ICommand value) {
        _commandLogout = value;
    }
}
