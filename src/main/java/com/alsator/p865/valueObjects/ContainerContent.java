package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * The content of the chosen language. It is the bottom of the opened containers.
 */
public class ContainerContent extends ContainerLanguage {

    // Constructor
    public ContainerContent() {
        super();
    }

    // Commands
    private ICommand _commandSearch;
    public ICommand getCommandSearch() {
        return _commandSearch;
    }
    public void setCommandSearch(ICommand value) {
        _commandSearch = value;
    }
}
