/*
 * Builds a password-reset wizard page on the wizard base, supplying a header image, an explanatory
 * text and an e-mail field by index. Typing in the e-mail field copies the text into the password
 * container. The next button, labelled as reset, runs the container's reset command. Button
 * enablement, field enablement and the busy indicator are recomputed from the container on load,
 * after each edit, and when the container reports a change to isLoading.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.view.controls.CustomTextField;

import java.beans.PropertyChangeEvent;

public class ContainerPasswordTemplate extends ContainerWizardBaseTemplate 
{
    private ContainerPassword _passwordContainer;
    
    private CustomTextField _textFieldMail;
    
    public ContainerPasswordTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }
    
    @Override
    protected void initialize(Object container) 
    {
        super.initialize(container);
        
        _passwordContainer = (ContainerPassword) container;
    }
    
    @Override
    protected void updateState()
    {
        super.updateState();
        
        // Dereferences _textFieldMail, so this works only after the wizard has requested index 2
        // and the field exists; the field is disabled while the container is loading.
        _textFieldMail.setEnabled(!_passwordContainer.getIsLoading());
        
        // reset
        _buttonNext.setEnabled(_passwordContainer.getCommandReset().canExecute(null));
        // The reset command's canExecute decides whether the next button is enabled, and it shows
        // as busy while loading.
        _buttonNext.setIsBusy(_passwordContainer.getIsLoading());
    }
    
    @Override
    protected void buttonClicked(View button)
    {
        super.buttonClicked(button);
        
        if (button == _buttonNext)
        {
            _passwordContainer.getCommandReset().execute(null);
        }
    }
    
    @Override
    public void load()
    {
        super.load();
        
        updateState();
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) 
    {
        if (index == 0)
        {
            return getContext().getResources().getDrawable(R.drawable.header_wizard);
        }
        else if (index == 1)
        {
            return getContext().getResources().getString(R.string.PasswordText);
        }
        
        if (index == 2)
        {
            // Created here and kept in a field, because updateState reads this instance and
            // afterTextChanged compares against it.
            _textFieldMail = baseTemplateCreateTextField();
            _textFieldMail.setHint(R.string.PasswordMail);
            _textFieldMail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            
            return _textFieldMail;
        }
        
        return null;
    }

    @Override
    protected ImageView.ScaleType wizardBaseTemplateGetScalingModeAtIndex(int index) 
    {
        return ImageView.ScaleType.FIT_XY;
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextSkip() 
    {
        return null;
    }

    @Override
    protected Integer wizardBaseTemplateGetButtonTextNext() 
    {
        return R.string.PasswordReset;
    }

    @Override
    protected String baseTemplateGetNavigtionTitle() 
    {
        return getContext().getResources().getString(R.string.PasswordNavigationTitle);
    }
    
    @Override
    public void afterTextChanged(Editable s) 
    {
        super.afterTextChanged(s);
        
        // Only edits in the mail field are forwarded to the container; edits in other fields are
        // left to the base class.
        if (_textFieldCurrent == _textFieldMail)
        {
            _passwordContainer.setMail(s.toString());
            
            this.updateState();
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        super.propertyChange(evt);
        
        if (evt.getSource() == _passwordContainer)
        {
            // Only isLoading changes trigger a refresh, so the field stays disabled and the button
            // busy for as long as the reset runs.
            if (evt.getPropertyName().equals("isLoading"))
            {
                this.updateState();
            }
        }
    }
    
    @Override
    public boolean baseViewHandlesKeyboard() 
    {
        return true;
    }

    @Override
    protected boolean wizardBaseTemplateCustomButtonHandling() 
    {
        return true;
    }
}
