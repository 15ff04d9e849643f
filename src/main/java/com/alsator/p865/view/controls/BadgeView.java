/*
 * Shows a small count badge whose visibility, background and text are all refreshed by
 * updateState. initialize sets a cap of 99 and hide-at-zero, and loadView then builds a 15 dp
 * frame and its label before the first updateState. Each setter stores its value and calls
 * updateState, which reads the label, so setters need loadView to have run first. The rounded
 * background is rebuilt only by updateState or by a change of size in setFrame.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

public class BadgeView extends CustomView {
    private TextView _labelCount;

    /**
     * Starts at 0, so with _hidesWhenZero on, the badge is GONE right after loadView.
     */
    private int _count;
    private int _countMax;
    private boolean _hidesWhenZero;

    public BadgeView(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Object parameters) {
        super.initialize(parameters);

        // Setting the initial state.
        _countMax = 99;
        _hidesWhenZero = true;
    }

    /**
     * Visibility is decided first, so the text is written only while the badge shows; a hidden
     * badge keeps its previous text.
     */
    private void updateState() {
        // Shows/hides this view.
        setVisibility(_hidesWhenZero && _count == 0 ? View.GONE : View.VISIBLE);

        // Publishing the changes.
        updateLayout();

        // Setting the text.
        if (getVisibility() == View.VISIBLE) {
            // Values above the cap show the cap, for example count 150 with max 99 shows 99;
            // negative counts are shown as they are.
            _labelCount.setText(String.valueOf(_count > _countMax ? _countMax : _count));
        }
    }

    private void updateLayout() {
        // Each corner radius equals the full width, so the ends are fully rounded whatever the
        // height.
        int radius = getBounds().width();
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));

        background.setIntrinsicWidth(getBounds().width());
        background.setIntrinsicHeight(getBounds().height());

        // FILL_AND_STROKE with no stroke width set paints a solid shape in the style colour.
        background.getPaint().setColor(Styles.color2());
        background.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        setBackground(background);
    }

    @Override
    protected void loadView() {
        super.loadView();

        // Setting the initial frame.
        setFrame(new Rect(0, 0, Styles.ConvertDPToPX(15), Styles.ConvertDPToPX(15)));
        // Keeps the badge from taking touches until setOnClickListener switches clicking back on.
        setClickable(false);

        // Setting the badgeLabel data.
        addView(_labelCount = new TextView(getContext()));
        _labelCount.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _labelCount.setGravity(Gravity.CENTER);
        _labelCount.setSingleLine();
        _labelCount.setTypeface(Styles.fontBold());
        _labelCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.ConvertSPToPX(10));
        _labelCount.setTextColor(Color.WHITE);

        // Updating the view.
        updateState();
    }

    /**
     * Equal counts return early, so repeated updates with the same value skip the background
     * rebuild.
     */
    public void setCount(int count) {
        if (count == _count) {
            return;
        }

        // Setting the new parameters.
        _count = count;

        // Publishing the changes.
        updateState();
    }

    /**
     * No equality check, so every call refreshes text, visibility and background.
     */
    public void setCountMax(int countMax) {
        _countMax = countMax;

        // Publishing the changes.
        updateState();
    }

    public void setHidesWhenZero(boolean hidesWhenZero) {
        if (hidesWhenZero == _hidesWhenZero) {
            return;
        }

        // Setting the new parameters.
        _hidesWhenZero = hidesWhenZero;

        // Publishing the changes.
        updateState();
    }

    @Override
    public void setFrame(Rect frame) {
        // Calculating a frame changing of this custom view.
        boolean frameChanged = getFrame() != null && (frame.width() != getFrame().width() || frame.height() != getFrame().height());

        super.setFrame(frame);

        // Updating the layout of this view.
        if (frameChanged) {
            updateLayout();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);

        setClickable(true);
    }
}
