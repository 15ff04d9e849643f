/*
 * Keeps the Next and Skip commands of an onboarding wizard page in plain fields. Both stay null
 * until set, and setting them sends no change notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Page of the onboarding wizard with Next and Skip commands.
 */
public class ContainerWizardBase extends ContainerBase {

    // Constructor
    public ContainerWizardBase() {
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
    private ICommand _commandSkip;
    public ICommand getCommandSkip() {
        return _commandSkip;
    }
    public void setCommandSkip(ICommand value) {
        _commandSkip = value;
    }
}
