/*
 * Asks why a rating was given, showing a close button at the top right, a SUBMIT button at the
 * bottom, and a scroll area between them. The scroll area holds a headline and three fixed reason
 * buttons. A tap on a reason stores that button's label through setWhy, and a tap on the
 * interested buttons stores a Boolean through setInterested. updateState then disables whichever
 * button matches the stored choice. Close and SUBMIT run the DialogRating cancel and save
 * commands. load makes every subview transparent, show makes them opaque on the styled background,
 * and hide makes them transparent again.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogRating;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.List;

public class DialogRatingTemplate extends DialogBaseTemplate {

    // Private Properties

    private DialogRating _ratingDialog;

    private CustomButton _buttonCancel;
    private CustomButton _buttonSave;
    private List<CustomButton> _buttonsWhy;
    /**
     * These may be null; updateState skips them then, and the reference comparisons in
     * buttonClicked never match a real view.
     */
    private CustomButton _buttonInterestedYes;
    private CustomButton _buttonInterestedNo;

    // Constructor

    public DialogRatingTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // Layout

    @Override
    protected void initialize(Object object) {
        super.initialize(object);

        _ratingDialog = (DialogRating)object;
        _buttonsWhy = new ArrayList<CustomButton>();
    }

    @Override
    protected void updateState() {
        super.updateState();

        for (CustomButton button : _buttonsWhy) {
            // A reason button is disabled only when its label equals the stored why; a null why
            // makes equals false, so all reasons stay enabled.
            button.setEnabled(button.getTextLabel().getText().toString().equals(_ratingDialog.getWhy()) == false);
        }
        if (_buttonInterestedYes != null) {
            // getInterested is a nullable Boolean: null leaves both buttons enabled, true disables
            // Yes, and false disables No.
            _buttonInterestedYes.setEnabled(_ratingDialog.getInterested() == null || _ratingDialog.getInterested() == false);
        }
        if (_buttonInterestedNo != null) {
            _buttonInterestedNo.setEnabled(_ratingDialog.getInterested() == null || _ratingDialog.getInterested() == true);
        }
    }

    // Event Handling

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if ((view == _buttonInterestedYes) || (view == _buttonInterestedNo)) {
            _ratingDialog.setInterested((view == _buttonInterestedYes));
            updateState();
        }
        else {
            if (_buttonsWhy.contains(view)) {
                CustomButton button = (CustomButton)view;
                // The label text itself is the stored value, so rewording a button changes what is
                // saved in the dialog.
                _ratingDialog.setWhy(button.getTextLabel().getText().toString());
                updateState();
            }
            else {
                if (view == _buttonCancel) {
                    _ratingDialog.getCommandCancel().execute(null);
                }
                else if (view == _buttonSave) {
                    _ratingDialog.getCommandSave().execute(null);
                }
            }
        }
    }

    // Animations

    @Override
    public void load() {
        super.load();

        // Runs before the subviews are made transparent, so the enabled states already match the
        // model when show fades them in.
        updateState();

        // Reset
        for (View view : getSubviews()) {
            view.setAlpha(0.0f);
        }
    }

    @Override
    public void show() {
        super.show();

        // Background
        setBackgroundColor(Styles.color1());

        // Subviews
        for (View view : getSubviews()) {
            view.setAlpha(1.0f);
        }
    }

    @Override
    public void hide() {
        super.hide();

        // Subviews
        for (View view : getSubviews()) {
            view.setAlpha(0.0f);
        }
    }

    // View Handling

    @Override
    protected void loadView() {
        super.loadView();

        // Close Button
        addView(_buttonCancel = baseViewCreateButtonWithImage(R.drawable.button_close));
        // Offsets a zero-origin frame to the top-right corner, inset by the default margin from
        // both the right and top edges.
        _buttonCancel.setFrame(_buttonCancel.getBounds().offset(getBounds().width() - _buttonCancel.getFrame().width() - Styles.marginDefault(), Styles.marginDefault()));

        // Save Button
        addView(_buttonSave = baseViewCreateButtonWithText("SUBMIT"));
        // The centre y puts the button's bottom one default margin above the dialog's bottom edge.
        _buttonSave.setCenter(new Point(getBounds().width() / 2, getBounds().height() - (_buttonSave.getFrame().height() / 2) - Styles.marginDefault()));
        // setBackgroundColor replaces the stroked drawable that baseViewCreateButtonWithText set,
        // so SUBMIT shows a solid white background.
        _buttonSave.setBackgroundColor(Styles.colorWhite());
        _buttonSave.getTextLabel().setTextColor(Styles.color1());

        // Scroll View
        Rect frameScroll = Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        // The scroll area runs from one margin below the close button to one margin above SUBMIT:
        // with a close bottom of 60, a save top of 700 and a margin of 16, y is 76 and the height
        // is 608.
        frameScroll.origin.y = _buttonCancel.getFrame().bottom();
        frameScroll.origin.y += Styles.marginDefault();
        frameScroll.size.height = _buttonSave.getFrame().top() - frameScroll.origin.y;
        frameScroll.size.height -= Styles.marginDefault();
        _viewScroll.setLayoutParams(frameScroll.toLayoutParams());

        // Why
        int offsetTop = Rect.fromLayoutParams(createHeadlineWithText("Tell Us Why?", 0).getLayoutParams()).bottom();
        offsetTop += Styles.marginDefault() * 2;

        // Why Button
        CustomButton buttonWhy = baseViewCreateButtonWithText("The topic was not relevant to me");
        _viewContent.addView(buttonWhy);
        _buttonsWhy.add(buttonWhy);
        buttonWhy.setFrame(buttonWhy.getFrame().offset(0, offsetTop));
        // Each reason starts one margin below the previous one.
        offsetTop = buttonWhy.getFrame().bottom() + Styles.marginDefault();

        // Why Button
        buttonWhy = baseViewCreateButtonWithText("I did not like the content");
        _viewContent.addView(buttonWhy);
        _buttonsWhy.add(buttonWhy);
        buttonWhy.setFrame(buttonWhy.getFrame().offset(0, offsetTop));
        offsetTop = buttonWhy.getFrame().bottom() + Styles.marginDefault();

        // Why Button
        buttonWhy = baseViewCreateButtonWithText("None of the above");
        _viewContent.addView(buttonWhy);
        _buttonsWhy.add(buttonWhy);
        buttonWhy.setFrame(buttonWhy.getFrame().offset(0, offsetTop));
        // No margin is added after the last reason, so the content height ends exactly at its
        // bottom edge and sets the scrollable extent.
        offsetTop = buttonWhy.getFrame().bottom();

        // Content
        Rect frameContent = _viewContent.getFrame();
        frameContent.size.height = offsetTop;
        _viewContent.setFrame(frameContent);
    }

    private TextView createHeadlineWithText(String text, int top) {
        TextView label;

        // Label
        _viewContent.addView(label = new TextView(getContext()));
        label.setTextColor(Styles.colorWhite());
        label.setTypeface(Styles.fontDefault());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize1());
        label.setText(text);

        // Layout
        label.setLayoutParams(new Rect(new Point(Styles.marginDefault(), top), customViewMeasureViewWithMaxWidth(label, _viewContent.getBounds().width() - (2 * Styles.marginDefault()))).toLayoutParams());

        return label;
    }

    // Base View Hierarchy

    @Override
    protected CustomButton baseViewCreateButtonWithText(String text) {
        CustomButton button;

        // Create
        button = super.baseViewCreateButtonWithText(text);

        // Apply increased stroke
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(Styles.ConvertDPToPX(2.0f), Styles.colorWhite());
        shape.setColor(Color.TRANSPARENT);
        button.setBackgroundDrawable(shape);

        return button;
    }
}
