/*
 * Tracks a sign-in flow on top of the profile container: a numeric state step, the entered login
 * name and password, and authenticating and authenticated flags. Each of these setters stores and
 * notifies under its property key only when the value changes, passing just the property name. The
 * login and password command slots are plain references.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerLogin extends ContainerProfile {
    
    // Constructor
    public ContainerLogin() {
        super();
    }
    
    // States
    public static final int StateUnknown = 0;
    public static final int StateTerms = 5;
    public static final int StatePrivacy = 7;
    public static final int StateLogin = 10;
    public static final int StatePassword = 15;
    public static final int StateProjects = 20;
    public static final int StateSync = 30;
    public static final int StatePush = 40;
    public static final int StateProfile = 60;
    public static final int StateCompleted = 70;

    // Properties
    public static final String PropertyState = "state";
    private int _state;
    public int getState() {
        return _state;
    }
    /**
     * Int compare, so setting the current step again, for example 10 to 10, does not notify.
     */
    public void setState(int value) {
        if (value != _state) {
            _state = value;
            notify(PropertyState);
        }
    }

    // Commands
    private ICommand _commandLogin;
    public ICommand getCommandLogin() {
        return _commandLogin;
    }
    public void setCommandLogin(ICommand value) {
        _commandLogin = value;
    }
    private ICommand _commandPassword;
    public ICommand getCommandPassword() {
        return _commandPassword;
    }
    public void setCommandPassword(ICommand value) {
        _commandPassword = value;
    }
    
    // Login
    public static final String PropertyLoginName = "loginName";
    private String _loginName;
    public String getLoginName() {
        return _loginName;
    }
    /**
     * Compares String references, not text. A different String object with the same characters
     * still counts as a change and notifies, while passing the same object again does not.
     * setLoginPassword behaves the same.
     */
    public void setLoginName(String value) {
        if (value != _loginName) {
            _loginName = value;
            notify(PropertyLoginName);
        }
    }
    public static final String PropertyLoginPassword = "loginPassword";
    private String _loginPassword;
    public String getLoginPassword() {
        return _loginPassword;
    }
    public void setLoginPassword(String value) {
        if (value != _loginPassword) {
            _loginPassword = value;
            notify(PropertyLoginPassword);
        }
    }

    // Identity
    public static final String PropertyIsAuthenticating = "isAuthenticating";
    private boolean _isAuthenticating;
    public boolean getIsAuthenticating() {
        return _isAuthenticating;
    }
    /**
     * Plain boolean compare, so only a real flip notifies; the authenticated setter below works
     * the same way.
     */
    public void setIsAuthenticating(boolean value) {
        if (value != _isAuthenticating) {
            _isAuthenticating = value;
            notify(PropertyIsAuthenticating);
        }
    }
    public static final String PropertyIsAuthenticated = "isAuthenticated";
    private boolean _isAuthenticated;
    public boolean getIsAuthenticated() {
        return _isAuthenticated;
    }
    public void setIsAuthenticated(boolean value) {
        if (value != _isAuthenticated) {
            _isAuthenticated = value;
            notify(PropertyIsAuthenticated);
        }
    }
}
