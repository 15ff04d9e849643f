package com.alsator.p865.view.controls;

/**
 * A scroll view that reports its scrolling to one listener.
 */
public interface IObservableScrollView
{
    void scrollTo(int x, int y, boolean animated);

    void setListener(IObservableScrollViewListener listener);
}
