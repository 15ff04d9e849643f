package com.alsator.p865.view.controls;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and resizes a view from its frame at construction to the target frame. The frame is really
 * set on every step, so the view can be touched where it is drawn, and it ends exactly on the
 * target. Interpolated times above 1 (overshoot) move it past the target and back.
 */
public class FrameAnimation extends Animation
{
    private CustomView _view;
    private CustomView.Rect _frameStart;
    private CustomView.Rect _frameTarget;

    public FrameAnimation(CustomView view, CustomView.Rect frameTarget)
    {
        _view = view;
        _frameStart = view.getFrame();
        _frameTarget = new CustomView.Rect(frameTarget);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        _view.setFrame(new CustomView.Rect(
                _frameStart.left() + Math.round((_frameTarget.left() - _frameStart.left()) * interpolatedTime),
                _frameStart.top() + Math.round((_frameTarget.top() - _frameStart.top()) * interpolatedTime),
                _frameStart.width() + Math.round((_frameTarget.width() - _frameStart.width()) * interpolatedTime),
                _frameStart.height() + Math.round((_frameTarget.height() - _frameStart.height()) * interpolatedTime)));
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
