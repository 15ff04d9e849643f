/*
 * Login screen built on the wizard template. Its pages give a header image, an intro text, login
 * and password fields and a forgot-password button; the next button is relabeled to log in, and a
 * privacy button and a logo are added below it. Text typed into either field is written straight
 * to the login container, and clicks run its login, password or privacy commands. updateState runs
 * after load and on authentication property changes, and it needs loadView and the wizard pages to
 * have created every field and button first.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerLoginTemplate extends ContainerWizardBaseTemplate
{
    private ContainerLogin _loginContainer;
    //  text fields
    private CustomTextField _textFieldToken;
    private CustomTextField _textFieldPassword;
    //  buttons
    private CustomButton _buttonPrivacy;
    private CustomButton _buttonPassword;

    public ContainerLoginTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _loginContainer = (ContainerLogin) container;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // Fields stay disabled while authenticating, so name and password cannot change during the
        // attempt.
        _textFieldToken.setEnabled(!_loginContainer.getIsAuthenticating());
        _textFieldPassword.setEnabled(!_loginContainer.getIsAuthenticating());

        // Next runs the login command, so its enabled state follows that command's canExecute.
        _buttonNext.setEnabled(_loginContainer.getCommandLogin().canExecute(null));
        _buttonNext.setIsBusy(_loginContainer.getIsAuthenticating());

        _buttonPassword.setEnabled(_loginContainer.getCommandPassword().canExecute(null));
        _buttonPassword.setIsBusy(_loginContainer.getIsAuthenticating());

        _buttonPrivacy.setEnabled(_loginContainer.getCommandPrivacy().canExecute(null));
        _buttonPrivacy.setIsBusy(_loginContainer.getIsAuthenticating());
    }

    @Override
    protected void buttonClicked(View sender)
    {
        super.buttonClicked(sender);

        if (sender == _buttonNext)
        {
            _loginContainer.getCommandLogin().execute(null);
        }
        else if (sender == _buttonPassword)
        {
            _loginContainer.getCommandPassword().execute(null);
        }
        else if (sender == _buttonPrivacy)
        {
            _loginContainer.getCommandPrivacy().execute(null);
        }
    }

    @Override
    public void load()
    {
        super.load();
        // This template is the login command's listener from load until unload, which resets the
        // listener to null.
        _loginContainer.getCommandLogin().setListener(this);
        updateState();
    }

    @Override
    public void unload()
    {
        super.unload();
        _loginContainer.getCommandLogin().setListener(null);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setBackgroundColor(Color.WHITE);

        //  privacy button
        _buttonPrivacy = baseTemplateCreateButton(_viewContent, R.string.LoginPrivacy);
        // Centered horizontally below the next button, with two default margins between them; e.g.
        // next bottom 400, margin 8 and height 44 give center y 438.
        _buttonPrivacy.setCenter(new CustomView.Point(_viewContent.getBounds().size.width / 2, _buttonNext.getFrame().bottom() + Styles.marginDefault() * 2 + _buttonPrivacy.getFrame().size.height / 2));

        //  logo
        CustomButton viewLogo = baseViewCreateButtonWithImage(R.drawable.logo_small);
        _viewContent.addView(viewLogo);
        viewLogo.setCenter(new CustomView.Point(_viewContent.getBounds().size.width / 2, _buttonPrivacy.getFrame().bottom() + Styles.marginDefault() * 2 + viewLogo.getFrame().size.height / 2));
        // The logo is built as a button only to show the image, and clicks on it are turned off.
        viewLogo.setClickable(false);

        //  reset bounds
        CustomView.Rect frame = _viewContent.getFrame();
        // Content height is cut to the logo's bottom edge, so the logo is the last element in the
        // content.
        frame.size.height = viewLogo.getFrame().bottom();
        _viewContent.setFrame(frame);
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index)
    {
        Object context = null;

        // Index 0 is the header image, 1 the intro text, 2 and 3 the fields and 4 the
        // forgot-password button; any other index returns null. The fields and that button are
        // created here, not in loadView.
        switch (index)
        {
            case 0:
            {
                context = getContext().getResources().getDrawable(R.drawable.header_wizard);
                break;
            }
            case 1:
            {
                context = getContext().getResources().getString(R.string.LoginText);
                break;
            }
            case 2:
            {
                _textFieldToken = baseTemplateCreateTextField();
                _textFieldToken.setHint(R.string.LoginLoginToken);
                // The email-address variation gives the keyboard an address layout for the login
                // token.
                _textFieldToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                context = _textFieldToken;
                break;
            }
            case 3:
            {
                _textFieldPassword = baseTemplateCreateTextField();
                _textFieldPassword.setHint(R.string.LoginLoginPassword);
                _textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                context = _textFieldPassword;
                break;
            }
            case 4:
            {
                _buttonPassword = baseTemplateCreateButton(null, R.string.LoginPasswordForgot);
                context = _buttonPassword;
                break;
            }
        }

        return context;
    }

    @Override
    protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int index)
    {
        // Every wizard image is stretched to fill its frame, whatever its aspect ratio.
        return ImageView.ScaleType.FIT_XY;
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextNext()
    {
        return R.string.LoginLogin;
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextSkip()
    {
        return null;
    }

    @Override
    protected boolean wizardBaseTemplateCustomButtonHandling()
    {
        return true;
    }

    @Override
    protected String baseTemplateGetNavigtionTitle()
    {
        return getContext().getResources().getString(R.string.LoginNavigationTitle);
    }

    @Override
    protected CustomButton baseTemplateCreateButton(ViewGroup parent, String text)
    {
        CustomButton button = super.baseTemplateCreateButton(parent, text);

        // Shrinks the button by one default margin on each axis and centers it horizontally at y
        // 0, leaving the final y to the caller.
        button.setFrame(button.getFrame().inset(new CustomView.Size(Styles.marginDefault(), Styles.marginDefault())));
        button.setCenter(new CustomView.Point(_viewContent.getBounds().width() / 2, 0));
        button.getTextLabel().setTextColor(Styles.color1());

        return button;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        super.afterTextChanged(s);

        // _textFieldCurrent, kept by the wizard base, tells which field changed, since one
        // callback serves both fields.
        if (_textFieldCurrent == _textFieldToken)
        {
            _loginContainer.setLoginName(s.toString());
        }
        else if (_textFieldCurrent == _textFieldPassword)
        {
            _loginContainer.setLoginPassword(s.toString());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        if (evt.getSource() == _loginContainer)
        {
            // Only the two authentication properties refresh the buttons here; other changes are
            // left to the base handler.
            if (evt.getPropertyName().equals("isAuthenticating") || evt.getPropertyName().equals("isAuthenticated"))
            {
                updateState();
            }
        }
    }

    @Override
    public boolean baseViewHandlesKeyboard()
    {
        return true;
    }
}
