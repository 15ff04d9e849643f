package com.alsator.p865.commands;

/**
 * Command that relays canExecute and execute to its owner, together with the object it was
 * created for. Once disposed it stays callable: canExecute gives false and execute does nothing.
 */
public class RelayCommand implements ICommand {

    private Object _object;
    private IRelayCommandListener _relayListener;
    private ICommand.ICommandListener _listener;

    public RelayCommand(Object object, IRelayCommandListener relayListener) {
        _object = object;
        _relayListener = relayListener;
    }

    public Object getObject() {
        return _object;
    }

    @Override
    public boolean canExecute(Object parameter) {
        if (_relayListener == null)
            return false;

        return _relayListener.relayCommandCanExecute(this, parameter);
    }

    @Override
    public void execute(Object parameter) {
        if (_relayListener == null)
            return;

        _relayListener.relayCommandExecute(this, parameter);
    }

    @Override
    public void setListener(ICommand.ICommandListener listener) {
        _listener = listener;
    }

    public void trigerCanExecuteChanged() {
        if (_listener != null)
            _listener.commandCanExecuteChanged(this);
    }

    /**
     * Detaches the owner and the listener.
     */
    public void dispose() {
        _relayListener = null;
        _listener = null;
    }

    public interface IRelayCommandListener {
        boolean relayCommandCanExecute(RelayCommand command, Object parameter);

        void relayCommandExecute(RelayCommand command, Object parameter);
    }
}
