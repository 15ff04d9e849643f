package com.alsator.p865.view.controls;

public interface IObservableScrollViewListener
{
    void scrollChanged(IObservableScrollView scrollView, int x, int y);

    /**
     * animated is true when the scroll came from scrollTo(x, y, true).
     */
    void scrollEnded(IObservableScrollView scrollView, boolean animated);
}
