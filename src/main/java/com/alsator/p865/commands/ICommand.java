package com.alsator.p865.commands;

/**
 * A command a view can test and run with an untyped parameter. The listener hears when the result
 * of canExecute may have changed.
 */
public interface ICommand {

    boolean canExecute(Object parameter);

    void execute(Object parameter);

    void setListener(ICommandListener listener);

    interface ICommandListener {
        void commandCanExecuteChanged(ICommand command);
    }
}
