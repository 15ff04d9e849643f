package com.alsator.p865.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

/**
 * A CustomView that starts with the frame of the app's content area, routes the clicks of the
 * views it listens to into buttonClicked, and receives the keyboard events MainView forwards.
 */
public class BaseView extends CustomView implements View.OnClickListener
{
    public BaseView(Context context)
    {
        super(context);
    }

    public BaseView(Context context, Object options)
    {
        super(context, options);
    }

    /**
     * Views are built without a frame argument, so every BaseView starts as large as the content
     * area: the full display width and its height without the status bar. Subclasses lay out
     * from this frame right after super.loadView().
     */
    @Override
    protected void loadView()
    {
        super.loadView();

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int heightStatusBar = 0;
        int resIdStatusBar = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resIdStatusBar > 0)
            heightStatusBar = resources.getDimensionPixelSize(resIdStatusBar);

        setFrame(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels - heightStatusBar));
    }

    protected void updateState()
    {
    }

    protected void buttonClicked(View view)
    {
    }

    /**
     * Clicks are ignored while this view is disabled, e.g. during the menu animations.
     */
    @Override
    public void onClick(View view)
    {
        if (!isEnabled())
            return;

        buttonClicked(view);
    }

    /**
     * The button is full width less a margin on each side and one default height tall, at y 0. It
     * is not added to a parent.
     */
    protected CustomButton baseViewCreateButtonWithText(String text)
    {
        CustomButton button = new CustomButton(getContext());
        button.setText(text);
        button.setFrame(new Rect(Styles.marginDefault(), 0, getBounds().width() - Styles.marginDefault() * 2, Styles.heightDefault1()));
        button.setOnClickListener(this);

        return button;
    }

    /**
     * Goes through the String form, so overrides of that form apply to these buttons too.
     */
    protected CustomButton baseViewCreateButtonWithText(int resId)
    {
        return baseViewCreateButtonWithText(getContext().getResources().getString(resId));
    }

    protected CustomButton baseViewCreateButtonWithImage(int drawableResId)
    {
        return baseViewCreateButtonWithImage(((BitmapDrawable)getContext().getResources().getDrawable(drawableResId)).getBitmap());
    }

    /**
     * The button has the bitmap's size at the origin and is not added to a parent.
     */
    protected CustomButton baseViewCreateButtonWithImage(Bitmap bitmap)
    {
        CustomButton button = new CustomButton(getContext());
        button.setBackgroundImage(bitmap);
        button.setFrame(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        button.setOnClickListener(this);

        return button;
    }

    public boolean baseViewHandlesKeyboard()
    {
        return false;
    }

    public void baseViewKeyboardDidShowWithHeight(int height)
    {
    }

    public void baseViewKeyboardDidHideWithHeight(int height)
    {
    }

    /**
     * All descendants of the class, depth first, without this view.
     */
    protected <T> ArrayList<T> baseViewGetAllSubViewsOfClass(Class<T> viewClass)
    {
        ArrayList<T> result = new ArrayList<>();
        baseViewAddSubViewsOfClass(this, viewClass, result);
        return result;
    }

    private static <T> void baseViewAddSubViewsOfClass(ViewGroup parent, Class<T> viewClass, ArrayList<T> result)
    {
        for (int index = 0; index < parent.getChildCount(); index++)
        {
            View view = parent.getChildAt(index);
            if (viewClass.isInstance(view))
                result.add(viewClass.cast(view));
            if (view instanceof ViewGroup)
                baseViewAddSubViewsOfClass((ViewGroup)view, viewClass, result);
        }
    }
}
