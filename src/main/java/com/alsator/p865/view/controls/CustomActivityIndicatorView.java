package com.alsator.p865.view.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alsator.p865.view.styles.Styles;

/**
 * Spinning busy indicator. Styles: 2 small gray, 3 small white (on coloured buttons), 4 large gray.
 * It is hidden while it does not animate, unless it is always visible. It takes no touches.
 */
public class CustomActivityIndicatorView extends CustomView
{
    private ProgressBar _progressBar;

    private boolean _isAnimating;
    private boolean _isAlwaysVisible;

    public CustomActivityIndicatorView(Context context)
    {
        super(context);
    }

    private void updateState()
    {
        setVisibility(_isAnimating || _isAlwaysVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _progressBar = new ProgressBar(getContext());
        addView(_progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _progressBar.setIndeterminate(true);

        setStyle(2);

        updateState();
    }

    /**
     * Sets the size and colour; the origin is kept, so callers centre the view afterwards.
     */
    public void setStyle(int style)
    {
        int size = Styles.ConvertDPToPX(style == 4 ? 100 : 20);
        _progressBar.setIndeterminateTintList(ColorStateList.valueOf(style == 3 ? Color.WHITE : Color.GRAY));

        Rect frame = getFrame();
        setFrame(new Rect(frame == null ? 0 : frame.left(), frame == null ? 0 : frame.top(), size, size));
    }

    public void setIsAnimating(boolean isAnimating)
    {
        _isAnimating = isAnimating;

        updateState();
    }

    public void setIsAlwaysVisible(boolean isAlwaysVisible)
    {
        _isAlwaysVisible = isAlwaysVisible;

        updateState();
    }
}
