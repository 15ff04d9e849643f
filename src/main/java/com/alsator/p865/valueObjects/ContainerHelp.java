package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Help pages, shown during onboarding with a command to go on.
 */
public class ContainerHelp extends ContainerBase {

    // Constructor
    public ContainerHelp() {
        super();
    }

    // Commands
    private ICommand _commandNext;
    public ICommand getCommandNext() {
        return _commandNext;
    }
    public void setCommandNext(ICommand value) {
        _commandNext = value;
    }
}
