/*
 * Generic preview built once in loadView: an optional preview image scaled to the content width,
 * then an optional 40 dp icon with the title, subtitle and notes stacked to its right. The content
 * and the template are sized to whichever is lower, the text or the icon. Bitmaps are decoded in
 * load and released in unload through updateImages, and changes to the title or the image paths
 * update the existing views.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;
import com.content.ContentResource;

import java.beans.PropertyChangeEvent;

/**
 * Preview for containers without a preview of their own: an optional full-width preview image,
 * then a row with the icon, the title, the subtitle and the notes. A tap selects the container.
 */
public class ContainerPreviewDefaultTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * The image views stay null when the container had no such image when loadView ran;
     * updateImages checks for that.
     */
    private ImageView _imageViewPreview;
    private ImageView _imageViewIcon;
    private TextView _labelTitle;

    public ContainerPreviewDefaultTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    /**
     * Bitmaps are decoded only while loaded; otherwise the views are cleared.
     */
    private void updateImages()
    {
        if (_imageViewPreview != null)
        {
            // Decoded at the size stored in the layout params, not at the file's full size.
            if (getIsLoaded() && _container.getFilePathPreviewImage() != null)
                _imageViewPreview.setImageBitmap(Styles.getBitmapFromFile(_container.getFilePathPreviewImage(), CustomView.Rect.fromLayoutParams(_imageViewPreview.getLayoutParams()).size));
            else
                _imageViewPreview.setImageResource(android.R.color.transparent);
        }
        if (_imageViewIcon != null)
        {
            if (getIsLoaded() && _container.getFilePathIcon() != null)
                _imageViewIcon.setImageBitmap(Styles.getBitmapFromFile(_container.getFilePathIcon(), CustomView.Rect.fromLayoutParams(_imageViewIcon.getLayoutParams()).size));
            else
                _imageViewIcon.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public void load()
    {
        super.load();

        // updateImages reads getIsLoaded, so it runs after super has changed the loaded state.
        updateImages();
    }

    @Override
    public void unload()
    {
        super.unload();

        updateImages();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        int margin = Styles.marginDefault();
        CustomView.Rect contentFrame = _viewContent.getFrame();
        int y = 0;

        // Preview image, full width, keeping the aspect ratio of the resource.
        ContentResource resourcePreview = (_container.getFilePathPreviewImage() == null ? null : (ContentResource)_container.getPropertyWithValue(_container.getFilePathPreviewImage()));
        // The resource is looked up through the path; a zero pixel width skips the image, which
        // avoids dividing by zero and leaves y at 0.
        if (resourcePreview != null && resourcePreview.getPixelWidth() != 0)
        {
            // Height keeps the aspect ratio, e.g. a 1200×800 resource in a 360 px content gives
            // 800 × 360 / 1200 = 240; the float product keeps the fraction until the cast
            // truncates it.
            int height = (int)((float)resourcePreview.getPixelHeight() * contentFrame.width() / resourcePreview.getPixelWidth());

            _imageViewPreview = new ImageView(getContext());
            _viewContent.addView(_imageViewPreview);
            _imageViewPreview.setLayoutParams(new CustomView.Rect(0, 0, contentFrame.width(), height).toLayoutParams());
            _imageViewPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            y = height;
        }

        // Icon
        int left = margin;
        // bottom tracks the icon's lower edge so a short text column does not make the content
        // shorter than the icon.
        int bottom = y;
        if (_container.getFilePathIcon() != null)
        {
            int size = Styles.ConvertDPToPX(40);

            _imageViewIcon = new ImageView(getContext());
            _viewContent.addView(_imageViewIcon);
            _imageViewIcon.setLayoutParams(new CustomView.Rect(margin, y + margin, size, size).toLayoutParams());
            _imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The text column starts right of the icon, e.g. margin 16 and icon 40 px give left
            // 72.
            left = margin + size + margin;
            bottom = y + margin + size;
        }

        // Title, subtitle and notes, stacked to the right of the icon.
        int width = contentFrame.width() - left - margin;
        int top = y + margin;

        _labelTitle = createLabel(Styles.fontMedium(), Styles.colorTextDefault(), _container.getTitle(), left, top, width);
        // Each following label starts at the previous label's bottom, with no gap.
        top = CustomView.Rect.fromLayoutParams(_labelTitle.getLayoutParams()).bottom();

        if (_container.getPreviewSubtitle() != null && _container.getPreviewSubtitle().length() > 0)
            top = CustomView.Rect.fromLayoutParams(createLabel(Styles.fontDefault(), Styles.color2(), _container.getPreviewSubtitle(), left, top, width).getLayoutParams()).bottom();

        if (_container.getPreviewNotes() != null && _container.getPreviewNotes().length() > 0)
            top = CustomView.Rect.fromLayoutParams(createLabel(Styles.fontDefault(), Styles.colorTextAlternative1(), _container.getPreviewNotes(), left, top, width).getLayoutParams()).bottom();

        // Uses the lower of the text and icon bottoms, plus one margin.
        contentFrame.size.height = Math.max(top, bottom) + margin;
        _viewContent.setFrame(contentFrame);

        // The preview is as tall as its content.
        CustomView.Rect frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    private TextView createLabel(Typeface font, int color, String text, int left, int top, int width)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);

        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        label.setTextColor(color);
        label.setText(text);

        // The label is measured within the width, so its height follows the wrapped text.
        label.setLayoutParams(new CustomView.Rect(new CustomView.Point(left, top), customViewMeasureViewWithMaxWidth(label, width)).toLayoutParams());

        return label;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if (evt.getSource() == _container)
        {
            // Only the title label is kept in a field, so it is the only text updated here;
            // subtitle and notes stay as built.
            if (evt.getPropertyName().equals("title"))
                _labelTitle.setText(_container.getTitle());
            else if (evt.getPropertyName().equals(ContainerBase.PropertyFilePathPreviewImage) || evt.getPropertyName().equals(ContainerBase.PropertyFilePathIcon))
                updateImages();
        }
    }
}
