/*
 * Draws a row of page dots with the current page's dot in white. updateLayout removes every child
 * and rebuilds one dot per page, centred, then calls updateState to colour them. The layout is
 * rebuilt when the page count changes or customViewUpdateLayout runs; changing the current page
 * only recolours.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.alsator.p865.view.styles.Styles;

public class CustomPagingControl extends CustomView {
    private int _pagesCount;
    private int _pagesCurrent;
    private int _sizeDot;

    public CustomPagingControl(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Object parameters) {
        super.initialize(parameters);

        // Setting initial parameters.
        _sizeDot = Styles.marginDefault();
    }

    /**
     * Casts every child to CustomView, so only the dots from updateLayout may be children; child
     * index i is page i.
     */
    protected void updateState() {
        // Enumerating all subviews.
        for (int i = 0; i < getChildCount(); i++) {
            CustomView viewDot = (CustomView)getChildAt(i);

            GradientDrawable shape = new GradientDrawable();
            // Half the dot size as radius makes each square dot round.
            shape.setCornerRadius(_sizeDot / 2f);
            shape.setColor(i == _pagesCurrent ? Styles.colorWhite() : Styles.colorTextDefault());

            viewDot.setBackgroundDrawable(shape);
        }
    }

    private void updateLayout() {
        // Removing all subviews.
        while (getChildCount() > 0) {
            removeViewAt(0);
        }

        int heightOneDot = _sizeDot;
        int distanceBetweenDot = Styles.marginDefault() * 2;
        // Centres the row, for example width 200, 3 dots of 8 and gaps of 16 give (200 - 24 - 32)
        // / 2 = 72.
        int xOrigin = (getBounds().width() - (_pagesCount * heightOneDot) - ((_pagesCount - 1) * distanceBetweenDot)) / 2;

        for (int i = 0; i < _pagesCount; i++) {
            CustomView viewDot = new CustomView(getContext());
            addView(viewDot);

            viewDot.setFrame(new Rect(
                xOrigin + i * (heightOneDot + distanceBetweenDot),
                (getBounds().height() - heightOneDot) / 2,
                heightOneDot, heightOneDot));
        }

        updateState();
    }

    @Override
    protected void loadView() {
        super.loadView();

        // Setting initial bounds.
        setFrame(new Rect(0, 0, 0, _sizeDot));
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void customViewUpdateLayout() {
        super.customViewUpdateLayout();

        updateLayout();
    }

    public int getPagesCount() {
        return _pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        // Setting the new parameters.
        _pagesCount = pagesCount;

        updateLayout();
    }

    public int getPagesCurrent() {
        return _pagesCurrent;
    }

    /**
     * No range check; an index matching no dot leaves every dot in the default colour.
     */
    public void setPagesCurrent(int pagesCurrent) {
        // Setting the new parameters.
        _pagesCurrent = pagesCurrent;

        // Updating the state of this control.
        updateState();
    }
}
