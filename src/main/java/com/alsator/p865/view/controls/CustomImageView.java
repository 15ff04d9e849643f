package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Image view that draws its image clipped to the oval inscribed in its bounds (a circle for a
 * square view). The background is drawn unclipped.
 */
public class CustomImageView extends ImageView
{
    private Path _pathClip;

    public CustomImageView(Context context)
    {
        super(context);

        _pathClip = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        _pathClip.reset();
        _pathClip.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        canvas.save();
        canvas.clipPath(_pathClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
