/*
 * Wraps EditText with a fixed height, a bordered background and grey text when disabled. It
 * records every text watcher added through it, so setInputType can detach them all, call the
 * platform setter, restore the typeface and attach them again. The custom text colour and the
 * enabled flag are combined in updateState, which runs on each change of either.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class CustomTextField extends EditText {
    /**
     * Mirrors the watchers registered through this class, in the order they were added.
     */
    private ArrayList<TextWatcher> _watchers = null;
    private int _textColorCustom;

    public CustomTextField(Context context) {
        super(context);

        // Initializing the list of text change listeners.
        _watchers = new ArrayList<>();

        // Setting height for the text field.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Styles.heightDefault1()));

        setBackgroundColor(Color.TRANSPARENT);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setTypeface(Styles.fontDefault());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        // The colour is applied by updateState, which runs again on setEnabled.
        _textColorCustom = Styles.colorTextDefault();
        // Runs after _textColorCustom is set so the enabled colour is a real value.
        updateState();
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Styles.marginDefault(), 0, Styles.marginDefault(), 0);

        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(Styles.ConvertDPToPX(1), Color.LTGRAY);
        shape.setColor(Styles.colorBackgroundDefault());
        // This bordered shape replaces the transparent colour set above.
        setBackgroundDrawable(shape);
    }

    private void updateState() {
        // Setts the optimal text color.
        if (isEnabled()) {
            setTextColor(_textColorCustom);
        } else {
            // Disabled text uses this fixed grey, whatever the custom colour.
            setTextColor(Color.rgb(150, 150, 150));
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);

        _watchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);

        _watchers.remove(watcher);
    }

    @Override
    public void setInputType(int type) {
        // A copy is iterated because removeTextChangedListener changes _watchers during the loop.
        ArrayList<TextWatcher> watchersBackup = new ArrayList<>(_watchers);

        // Removing all text change listeners.
        for (TextWatcher watcher : watchersBackup) {
            removeTextChangedListener(watcher);
        }

        // Saved because the platform setter can swap the typeface for some input types.
        Typeface fontBackup = getTypeface();

        // Calling the super implementation with the new input type.
        super.setInputType(type);

        // Restoring the typeface.
        setTypeface(fontBackup);

        // Adding back all listeners.
        for (TextWatcher watcher : watchersBackup) {
            // Re-adding goes through the override, which rebuilds _watchers in the same order.
            addTextChangedListener(watcher);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Updating state of the text field.
        updateState();
    }

    public int getTextColorCustom() {
        return _textColorCustom;
    }

    public void setTextColorCustom(int textColorCustom) {
        _textColorCustom = textColorCustom;
        // A disabled field stays grey and takes the new colour once enabled.
        updateState();
    }
}
