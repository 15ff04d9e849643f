/*
 * Holds a rating dialog's rated container, its reason and interest answers, and its Cancel and
 * Save commands. All of these are plain fields that send no change event, so only the inherited
 * setState tells the registered opener anything.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Asks why a rating was negative and whether the user is interested. Both answers stay null until
 * chosen.
 */
public class DialogRating extends DialogBase {

    // Constructor
    public DialogRating() {
        super();
    }

    // Properties
    private ContainerRating _rating;
    public ContainerRating getRating() {
        return _rating;
    }
    public void setRating(ContainerRating value) {
        _rating = value;
    }
    private String _why;
    public String getWhy() {
        return _why;
    }
    public void setWhy(String value) {
        _why = value;
    }
    /**
     * Boxed so that null can stand for no answer yet; unboxing it to boolean while it is still
     * null throws a NullPointerException.
     */
    private Boolean _interested;
    public Boolean getInterested() {
        return _interested;
    }
    public void setInterested(Boolean value) {
        _interested = value;
    }

    // Commands
    private ICommand _commandCancel;
    public ICommand getCommandCancel() {
        return _commandCancel;
    }
    public void setCommandCancel(ICommand value) {
        _commandCancel = value;
    }
    private ICommand _commandSave;
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
}
