/*
 * Hands a captured photo file to the share screen together with three commands, one to save it and
 * two to post it, each kept and returned exactly as set. The screen reads the image and runs
 * whichever command the user picks.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

/**
 * Sharing of a captured photo: save it, post it or share it.
 */
public class ContainerMomentsShare extends ContainerBase {

    // Constructor
    public ContainerMomentsShare() {
        super();
    }

    // Properties
    private File _image;
    public File getImage() {
        return _image;
    }
    /**
     * Setting the image sends no notification.
     */
    public void setImage(File value) {
        // The file is stored as given.
        _image = value;
    }

    // Commands
    private ICommand _commandSave;
    /**
     * Each command field stays null until its setter runs, so a share option can be left without a
     * command.
     */
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
    private ICommand _commandTwitter;
    public ICommand getCommandTwitter() {
        return _commandTwitter;
    }
    public void setCommandTwitter(ICommand value) {
        _commandTwitter = value;
    }
    private ICommand _commandFacebook;
    public ICommand getCommandFacebook() {
        return _commandFacebook;
    }
    public void setCommandFacebook(ICommand value) {
        _commandFacebook = value;
    }
}
