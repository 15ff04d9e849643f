/*
 * A HorizontalScrollView that reports each horizontal scroll offset to a listener and works out
 * when scrolling has stopped. Every scroll change records the time and, if no poll is running,
 * posts a task that checks every 100 ms. Once 250 ms pass with no change, the task re-enables the
 * view, reports scrollEnded with whether the scroll was animated, and clears the handler so that a
 * later scroll starts a new poll. An animated scroll disables the view until then, and touch
 * scrolling can be turned off.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ObservableScrollViewHorizontal extends HorizontalScrollView implements IObservableScrollView
{
    public ObservableScrollViewHorizontal(Context context)
    {
        super(context);
    }

    public ObservableScrollViewHorizontal(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ObservableScrollViewHorizontal(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        _lastScrollTimestamp = System.currentTimeMillis();

        // l carries the horizontal offset the listener receives.
        if (_listener != null) _listener.scrollChanged(this, l, t);

        // While a poll is running the handler is non-null, so further scroll events only move the
        // timestamp forward. The Handler binds to the calling thread's looper.
        if (_timerHandler == null)
        {
            _scrollView = this;

            _timerHandler = new Handler();

            _timerHandler.removeCallbacks(_timerTask);
            _timerHandler.postDelayed(_timerTask, 100);
        }
    }

    @Override
    public void scrollTo(int x, int y, boolean animated)
    {
        _animated = animated;

        if (_animated)
        {
            setEnabled(false);

            smoothScrollTo(x, y);

            // A target already held gives no scroll change, so the poll is started here as well.
            _lastScrollTimestamp = System.currentTimeMillis();
            if (_timerHandler == null)
            {
                _scrollView = this;

                _timerHandler = new Handler();
                _timerHandler.postDelayed(_timerTask, 100);
            }
        }
        else scrollTo(x, y);
    }

    private Runnable _timerTask = new Runnable() {
        public void run()
        {
            // A scroll that last changed at 0 ms is rechecked at about 100 and 200 ms and ends at
            // about 300 ms.
            if (System.currentTimeMillis() - _lastScrollTimestamp > 250)
            {
                ((View)_scrollView).setEnabled(true);

                if (_listener != null) _listener.scrollEnded(_scrollView, _animated);

                _animated = false;

                _timerHandler = null;
            }
            else _timerHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false leaves every touch stream with the children, so a drag starting on a
        // child is not turned into a scroll.
        if (_isScrollDisabled) return false;
        else return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setListener(IObservableScrollViewListener listener)
    {
        _listener = listener;
    }

    public boolean getIsScrollEnabled()
    {
        return !_isScrollDisabled;
    }

    public void setIsScrollEnabled(boolean value)
    {
        _isScrollDisabled = !value;
    }

    private IObservableScrollViewListener _listener;
    private boolean _isScrollDisabled;
    private long _lastScrollTimestamp;
    private boolean _animated;
    private IObservableScrollView _scrollView;
    private Handler _timerHandler;
}
