/*
 * Agreement preview: a checkbox labelled with the container's title inside the content view, and
 * the template is as tall as that content. A tap flips the container's agreed value. The
 * container's change event then calls updateState, so the checkbox follows the stored value rather
 * than the tap itself.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

/**
 * Agreement inside content: a checkbox labelled with the container's title. Ticking it sets the
 * agreed value, which LoginHandler stores in the user's profile.
 */
public class ContainerPreviewAgreementTemplate extends ContainerPreviewBaseTemplate
{
    private ContainerAgreement _agreementContainer;

    private CustomCheckbox _checkbox;

    public ContainerPreviewAgreementTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // Throws ClassCastException if the template was given a container other than
        // ContainerAgreement.
        _agreementContainer = (ContainerAgreement)container;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        _checkbox.setSelected(_agreementContainer.getHasAgreed());
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        // Only the model is changed here; the checkbox's selection is updated through the
        // PropertyHasAgreed event.
        if (view == _checkbox)
            _agreementContainer.setHasAgreed(!_agreementContainer.getHasAgreed());
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        int margin = Styles.marginDefault();
        CustomView.Rect contentFrame = _viewContent.getFrame();

        _checkbox = new CustomCheckbox(getContext());
        _viewContent.addView(_checkbox);
        // Width is the content width less two margins and height 0; sizeToFit then sets the height
        // from the wrapped title.
        _checkbox.setFrame(new CustomView.Rect(margin, margin, contentFrame.width() - margin * 2, 0));
        _checkbox.setText(_agreementContainer.getTitle());
        _checkbox.sizeToFit();
        _checkbox.setOnClickListener(this);

        // Content ends one margin below the checkbox, e.g. margin 16 and a checkbox 40 tall at y
        // 16 give 72.
        contentFrame.size.height = _checkbox.getFrame().bottom() + margin;
        _viewContent.setFrame(contentFrame);

        CustomView.Rect frame = getFrame();
        // Using the content's bottom includes its top offset in the template's height.
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if (evt.getSource() == _agreementContainer && evt.getPropertyName().equals(ContainerAgreement.PropertyHasAgreed))
            updateState();
    }
}
