/*
 * Shows a one-line text entry with a save button under it, bound both ways to a signature
 * container. Typed text flows through afterTextChanged into the container, trimmed and null when
 * blank. Container changes come back through propertyChange into updateState, which rewrites the
 * field only when it differs and decides whether the save button is enabled. Saving runs the
 * container's save command and then refreshes that state. loadView must create the field and
 * button before load or any callback reaches updateState.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;
import android.view.View;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSignature;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPreviewSignatureTemplate extends ContainerPreviewBaseTemplate
{
    private CustomButton         _buttonSave;
    private CustomTextField      _textFieldText;

    private ContainerSignature   _signatureContainer;

    public ContainerPreviewSignatureTemplate(ContainerBase containerForStateUpdates, Context context)
    {
        super(containerForStateUpdates, context);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);
        _signatureContainer = (ContainerSignature)data;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // The field is rewritten only when its text, stored as afterTextChanged stores it (trimmed,
        // and null when empty), differs from the container's, with each null combination checked.
        // The listener is detached while setting it, so the change does not come back through
        // afterTextChanged into the container.
        String fieldText = _textFieldText.getText() == null || _textFieldText.getText().toString().trim().length() == 0 ? null : _textFieldText.getText().toString().trim();
        if ((_signatureContainer.getText() == null && fieldText != null)
            || (_signatureContainer.getText() != null && fieldText == null)
            || (_signatureContainer.getText() != null && fieldText != null && !_signatureContainer.getText().equals(fieldText)))
        {
            _textFieldText.removeTextChangedListener(this);
            _textFieldText.setText(_signatureContainer.getText());
            _textFieldText.addTextChangedListener(this);
        }

        // The button is usable only when a save command exists and reports that it can run;
        // canExecute gets null as its argument, as execute does.
        _buttonSave.setEnabled(_signatureContainer.getCommandSave() != null && _signatureContainer.getCommandSave().canExecute(null));
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        if (view == _buttonSave)
        {
            // Refreshes afterward so the button's enabled state and the field follow whatever the
            // command changed.
            _signatureContainer.getCommandSave().execute(null);
            updateState();
        }
    }

    @Override
    public void load()
    {
        super.load();

        // Brings the field and the button in line with the container once the view is loaded.
        updateState();
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _textFieldText = baseTemplateCreateTextField();
        _viewContent.addView(_textFieldText);

        _buttonSave = baseViewCreateButtonWithText(_signatureContainer.getTextButton());
        _viewContent.addView(_buttonSave);

        CustomView.Rect saveFrame = _buttonSave.getFrame();
        // The button keeps its own size and x and moves down to one margin below the text field.
        saveFrame = saveFrame.offset(0, CustomView.Rect.fromLayoutParams(_textFieldText.getLayoutParams()).bottom() + Styles.marginDefault());
        _buttonSave.setFrame(saveFrame);

        CustomView.Rect contentFrame = _viewContent.getFrame();
        // No margin is added below the button, so the content ends at its bottom edge.
        contentFrame.size.height = _buttonSave.getFrame().bottom();
        _viewContent.setFrame(contentFrame);

        CustomView.Rect bounds = getFrame();
        bounds.size.height = _viewContent.getFrame().bottom();
        setFrame(bounds);
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        super.afterTextChanged(editable);

        // Reacts only to edits in this template's own field; _textFieldCurrent is inherited from
        // the base template.
        if (_textFieldCurrent == _textFieldText)
        {
            String text = editable == null ? null : editable.toString();

            if (text != null)
            {
                text = text.trim();

                if (text.length() == 0)
                    text = null;
            }

            _signatureContainer.setText(text);
            // If the container stores the text as given, it now matches the normalized field text,
            // so updateState leaves the field alone and only refreshes the button.
            updateState();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Reacts only to the "text" property of its own container, for example text set elsewhere.
        if (event.getSource() == _signatureContainer && event.getPropertyName().equals("text"))
            updateState();
    }
}
