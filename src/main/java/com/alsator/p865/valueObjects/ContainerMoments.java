package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Photo booth. Its children are the overlay images; a captured photo is passed to the captured
 * command as a File.
 */
public class ContainerMoments extends ContainerBase {

    // Constructor
    public ContainerMoments() {
        super();
    }

    // Commands
    private ICommand _commandCaptured;
    public ICommand getCommandCaptured() {
        return _commandCaptured;
    }
    public void setCommandCaptured(ICommand value) {
        _commandCaptured = value;
    }
}
