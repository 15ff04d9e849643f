package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Shows a badge won in a game.
 */
public class DialogBadge extends DialogBase {

    // Constructor
    public DialogBadge() {
        super();
    }

    // Properties
    private GameResult _result;
    public GameResult getResult() {
        return _result;
    }

    // Commands
    /**
     * Optional; may stay null. The name is spelled as its callers use it.
     */
    private ICommand _commandArchievements;
    public ICommand getCommandArchievements() {
        return _commandArchievements;
    }
    public void setCommandArchievements(ICommand value) {
        _commandArchievements = value;
    }
}
