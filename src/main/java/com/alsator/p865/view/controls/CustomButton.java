/*
 * Draws a button from a solid colour or an optional bitmap, a centred single-line label and a busy
 * indicator. updateState turns the enabled, selected and busy flags into the view's alpha, the
 * bitmap shown, the label's alpha and whether the indicator animates, and each setter or override
 * that changes one of those flags calls it. setFrame re-lays out the label and indicator after
 * every frame change. loadView must run before any of these, since they use the child views it
 * creates.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

public class CustomButton extends CustomView {
    private ImageView _imageViewBackground;
    private TextView _labelText;
    private Bitmap _imageBackground;
    private Bitmap _imageBackgroundSelected;
    private CustomActivityIndicatorView _viewIndicatorBusy;

    /**
     * While true the button is dimmed and the indicator animates, but the enabled flag is left
     * unchanged.
     */
    private boolean _isBusy;

    public CustomButton(Context context) {
        super(context);
    }

    private void updateState() {
        // Updating a state of the button.
        setAlpha(isEnabled() && !_isBusy ? 1.0f : Styles.disabledButtonAlpha());

        // Updating a state of the background image view.
        if (_imageBackground != null) {
            // Clears the solid colour so the bitmap shows; setting the bitmap back to null later
            // only hides the image view, and the colour stays transparent.
            setBackgroundColor(Color.TRANSPARENT);
            _imageViewBackground.setVisibility(View.VISIBLE);
            // When selected with no selected bitmap set, the image view is given null and shows
            // nothing.
            _imageViewBackground.setImageBitmap(isSelected() ? _imageBackgroundSelected : _imageBackground);
        } else {
            _imageViewBackground.setVisibility(View.GONE);
        }

        if (_isBusy) {
            _labelText.setAlpha(Styles.disabledButtonAlpha());

            // Starting the busy indicator.
            _viewIndicatorBusy.setIsAnimating(true);
        } else {
            // Updating a state of the label text.
            _labelText.setAlpha(1.0f);

            // Stopping the busy indicator.
            _viewIndicatorBusy.setIsAnimating(false);
        }
    }

    public void sizeToFit() {
        // Measures the label on one unbounded line; setFrame then keeps the origin but takes the
        // label's size.
        Size sizeContentLabel = customViewMeasureViewWithMaxWidth(_labelText, Integer.MAX_VALUE);

        // Setting the frame for this button.
        Rect frame = getFrame();
        frame.size = sizeContentLabel;
        setFrame(frame);
    }

    /**
     * The label gets the full bounds as its layout params, and the indicator is centred, for
     * example bounds 200 by 50 put it at (100, 25).
     */
    private void updateLayout() {
        // Setting the layout parameters to the labelText.
        _labelText.setLayoutParams(getBounds().toLayoutParams());

        // Centering the busy indicator.
        _viewIndicatorBusy.setCenter(new Point(getBounds().width() / 2, getBounds().height() / 2));
    }

    @Override
    protected void loadView() {
        super.loadView();

        // Initializing.
        setBackgroundColor(Styles.colorButtons());

        // Setting the backgroundImageLayout data.
        addView(_imageViewBackground = new ImageView(getContext()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Setting the label parameters.
        addView(_labelText = new TextView(getContext()));
        _labelText.setGravity(Gravity.CENTER);
        _labelText.setSingleLine();
        _labelText.setTypeface(Styles.fontMedium());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setTextColor(Styles.colorBackgroundDefault());

        // Setting the _viewIndicatorBusy parameters.
        addView(_viewIndicatorBusy = new CustomActivityIndicatorView(getContext()));
        _viewIndicatorBusy.setStyle(3);

        // Updating the state of this button.
        updateState();
    }

    @Override
    public void setFrame(Rect frame) {
        super.setFrame(frame);

        // Updating the layout.
        updateLayout();
    }

    public void setBackgroundImage(Bitmap imageBackground) {
        // Setting the new background image.
        _imageBackground = imageBackground;

        // Updating this view.
        updateState();
    }

    public void setBackgroundImageSelected(Bitmap imageBackgroundSelected) {
        // Setting the new selected background image.
        _imageBackgroundSelected = imageBackgroundSelected;

        // Updating this view.
        updateState();
    }

    /**
     * Moves the label text onto a Button with the icon on its left; _labelText still points at the
     * removed label, and its text is copied only once, here.
     */
    public void setIconImage(int resourceImageID) {
        // Removing the label text.
        removeView(_labelText);

        FrameLayout.LayoutParams layoutParamsButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParamsButton.gravity = Gravity.CENTER;

        Button buttonImageLabel = new Button(getContext());
        buttonImageLabel.setBackgroundColor(Color.TRANSPARENT);
        buttonImageLabel.setCompoundDrawablesWithIntrinsicBounds(resourceImageID, 0, 0, 0);
        buttonImageLabel.setText(_labelText.getText());
        buttonImageLabel.setSingleLine();
        buttonImageLabel.setTypeface(Styles.fontMedium());
        buttonImageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        buttonImageLabel.setTextColor(Styles.colorBackgroundDefault());
        buttonImageLabel.setLayoutParams(getBounds().toLayoutParams());
        // Not clickable, so touches pass through to this button's own handling.
        buttonImageLabel.setClickable(false);
        // Adding with layoutParamsButton replaces the params set just above, so the icon button is
        // wrapped in width, full height and centred.
        addView(buttonImageLabel, layoutParamsButton);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Updating the state of this button.
        updateState();
    }

    /**
     * Setting the same value returns early without touching the indicator.
     */
    public void setIsBusy(boolean isBusy) {
        if (isBusy == _isBusy) {
            return;
        }

        // Setting the new parameters.
        _isBusy = isBusy;

        // Updating the state of this button.
        updateState();
    }

    public boolean getIsBusy() {
        return _isBusy;
    }

    public void setText(String text) {
        // Only changes the text; the frame stays as it is until sizeToFit is called.
        _labelText.setText(text);
    }

    public TextView getTextLabel() {
        return _labelText;
    }

    public CustomActivityIndicatorView getBusyIndicator() {
        return _viewIndicatorBusy;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Updating the state of this button.
        updateState();
    }

    public void inset(int insetSize) {
        // Passes insetSize for both axes to Rect.inset and applies the resulting frame.
        Rect frameActual = getFrame();

        frameActual = frameActual.inset(new Size(insetSize, insetSize));

        setFrame(frameActual);

        // Updating the view.
        if (_imageBackground != null && _imageViewBackground != null) {
            // CENTER draws the bitmap unscaled and centred, rather than cropped to fill the
            // smaller frame.
            _imageViewBackground.setScaleType(ImageView.ScaleType.CENTER);
        }
    }
}
