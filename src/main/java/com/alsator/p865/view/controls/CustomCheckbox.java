/*
 * Shows a checkbox image with a label to its right, and the selected flag picks which of two
 * bitmaps to draw. The two drawables are loaded once into static fields that every instance
 * shares, on the first initialize call. sizeToFit sets the frame height from the taller of the
 * image and the label, then centres both vertically.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.view.styles.Styles;

public class CustomCheckbox extends CustomView {
    /**
     * Shared by all instances; loaded together on first use and never reloaded.
     */
    private static BitmapDrawable _bitmapDefault;
    private static BitmapDrawable _bitmapSelected;

    private TextView _labelText;
    private ImageView _viewImage;

    public CustomCheckbox(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Object parameters) {
        super.initialize(parameters);

        if(_bitmapDefault == null) {
            _bitmapDefault = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_checkbox));
            _bitmapSelected = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_checkbox_selected));
        }
    }

    private void updateState() {
        setAlpha(isEnabled() ? 1.0f : Styles.disabledButtonAlpha());

        // Selected shows the checked bitmap, otherwise the default one; disabled also dims the
        // whole view.
        _viewImage.setImageBitmap((isSelected() ? _bitmapSelected : _bitmapDefault).getBitmap());
    }

    public void sizeToFit() {
        Rect frameImage = Rect.fromLayoutParams(_viewImage.getLayoutParams());

        // The label starts at the image's right edge and takes the rest of the current width.
        int widthLabel = getBounds().width() - frameImage.right();
        Rect frameLabelSized = new Rect(frameImage.right(), 0, widthLabel,
                customViewMeasureViewWithMaxWidth(_labelText, widthLabel).height + Styles.marginDefault() * 2);

        // Calculating a resized height.
        Rect frame = getFrame();
        // Height is the taller of image and label, for example an image of 24 and a label of 18
        // plus 2 margins of 8 give 34.
        frame.size.height = Math.max(frameImage.height(), frameLabelSized.height());
        setFrame(frame);

        // Setting the positions of the subviews.
        frameImage.origin.y = (getBounds().height() - frameImage.height()) / 2;
        _viewImage.setLayoutParams(frameImage.toLayoutParams());

        frameLabelSized.origin.y = (getBounds().height() - frameLabelSized.height()) / 2;
        _labelText.setLayoutParams(frameLabelSized.toLayoutParams());
    }

    @Override
    protected void loadView() {
        super.loadView();

        addView(_viewImage = new ImageView(getContext()));
        // The image sits at the origin at the default drawable's intrinsic size, which sizeToFit
        // later reads back.
        _viewImage.setLayoutParams(new Rect(0, 0, _bitmapDefault.getIntrinsicWidth(), _bitmapDefault.getIntrinsicHeight()).toLayoutParams());

        addView(_labelText = new TextView(getContext()));
        _labelText.setTypeface(Styles.fontMedium());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setTextColor(Styles.colorTextDefault());
        _labelText.setGravity(Gravity.CENTER_VERTICAL);

        // Updating the state of the view.
        updateState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        updateState();
    }

    public String getText() {
        return _labelText.getText().toString();
    }

    public void setText(String text) {
        _labelText.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        updateState();
    }
}
