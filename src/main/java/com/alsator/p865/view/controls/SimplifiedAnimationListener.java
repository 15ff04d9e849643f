package com.alsator.p865.view.controls;

import android.view.animation.Animation;

/**
 * An animation listener whose methods do nothing, so subclasses override only the ones they need.
 */
public abstract class SimplifiedAnimationListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
