package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Password reset screen: the mail address to send the reset to and the reset command.
 */
public class ContainerPassword extends ContainerBase {

    // Constructor
    public ContainerPassword() {
        super();
    }

    // Properties
    private String _mail;
    public String getMail() {
        return _mail;
    }
    /**
     * Setting the mail sends no notification.
     */
    public void setMail(String value) {
        _mail = value;
    }

    // Commands
    private ICommand _commandReset;
    public ICommand getCommandReset() {
        return _commandReset;
    }
    public void setCommandReset(ICommand value) {
        _commandReset = value;
    }
}
