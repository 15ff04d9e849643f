/*
 * Presents a DialogPickerList as a stack of full-width buttons anchored to the bottom of the
 * dialog, one per list item in list order, followed by a Cancel button. loadView creates the
 * buttons through addButtonWithTextAndIcon, which stacks them by child count and records them in
 * _buttons. A tap on an item button stores the item at the same index as the selected item and
 * sets state 3, and Cancel sets state 5.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class DialogPickerListTemplate extends DialogBaseTemplate {

    // Private Properties

    private DialogPickerList _listDialog;

    private CustomView _viewButtons;
    /**
     * Holds the buttons in creation order, first the items and then Cancel as the last entry, so
     * position i matches getItems().get(i).
     */
    private ArrayList<CustomButton> _buttons;
    private CustomButton _buttonCancel;

    // Constructor

    public DialogPickerListTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // Layout

    @Override
    protected void initialize(Object object) {
        super.initialize(object);

        _listDialog = (DialogPickerList)object;
        _buttons = new ArrayList<CustomButton>();
    }

    // Event Handling

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if (view == _buttonCancel) {
            _listDialog.setState(5);
        }
        else {
            // Cancel is also in _buttons but is tested first, so the index used here always falls
            // within the item list.
            if (_buttons.contains(view)) {
                int index = _buttons.indexOf(view);
                _listDialog.setSelectedItem(_listDialog.getItems().get(index));
                _listDialog.setState(3);
            }
        }
    }

    // View Handing

    @Override
    protected void loadView() {
        super.loadView();

        // View
        addView(_viewButtons = new CustomView(getContext()));
        // Spans the dialog width minus the default margin on each side; the height and y are left
        // at 0 until all buttons exist.
        _viewButtons.setFrame(new Rect(Styles.marginDefault(), 0, getBounds().width() - (2 * Styles.marginDefault()), 0));

        // Buttons
        for (DialogPickerListItem listItem : _listDialog.getItems()) {
            addButtonWithTextAndIcon(listItem.getName(), listItem.getImageResIdIcon());
        }

        // Cancel Button
        _buttonCancel = addButtonWithTextAndIcon(getContext().getResources().getString(R.string.Cancel), 0);
        // Moves Cancel by -separator + default margin, so the gap above it equals the default
        // margin instead of the separator.
        _buttonCancel.setFrame(_buttonCancel.getFrame().offset(new Point(0, -Styles.marginSeparator() + Styles.marginDefault())));

        // View
        Rect frameButtons = _viewButtons.getFrame();
        // Sizes the container to Cancel's bottom plus a margin, then sets y so that the
        // container's bottom meets the dialog's bottom; with a 224px stack in an 800px dialog, y
        // becomes 576.
        frameButtons.size.height = _buttonCancel.getFrame().bottom();
        frameButtons.size.height += Styles.marginDefault();
        frameButtons.origin.y = getBounds().height() - frameButtons.height();
        _viewButtons.setFrame(frameButtons);
    }

    private CustomButton addButtonWithTextAndIcon(String text, int imageResIdIcon) {
        CustomButton button;

        // Button
        button = baseViewCreateButtonWithText(text);
        _viewButtons.addView(button);
        _buttons.add(button);

        // Frame
        button.setFrame(new Rect(0, (_viewButtons.getChildCount() - 1) * (button.getFrame().height() + Styles.marginSeparator()), _viewButtons.getBounds().width(), button.getFrame().height()));

        // Colors
        button.setBackgroundColor(Styles.colorButtons());
        button.getTextLabel().setTextColor(Styles.colorBackgroundDefault());
        button.getTextLabel().setTypeface(Styles.fontDefault());
        button.getTextLabel().setPadding(Styles.marginDefault(), 0, Styles.marginDefault(), 0);
        button.getTextLabel().setSingleLine(false);
        button.getTextLabel().setGravity(Gravity.CENTER);

        // Icon
        if (imageResIdIcon > 0) {
            button.setIconImage(imageResIdIcon);
        }

        return button;
    }
}
