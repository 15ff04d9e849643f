/*
 * Builds a preview row for a user: a photo under a shared overlay frame on the left, with a badge
 * count on the photo's top-right corner, and a title with optional job and company lines to its
 * right. initialize loads the overlay once for all instances. loadView sizes the photo box from
 * that overlay, so initialize must run before loadView. The photo bitmap is loaded in show and
 * cleared in hide, so it is set only while the row is shown, and property changes reload the photo
 * or the badge.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerPreviewUserTemplate extends ContainerPreviewBaseTemplate
{
    private ImageView               _imageViewPhoto;
    private ImageView               _imageViewPhotoOverlay;
    private BadgeView               _viewBadge;

    private ContainerUser           _userContainer;

    /**
     * Static and loaded on the first initialize; its intrinsic size sets the picture area for
     * every user preview.
     */
    private static BitmapDrawable   _imageOverlay;

    public ContainerPreviewUserTemplate(ContainerBase containerForStateUpdates, Context context)
    {
        super(containerForStateUpdates, context);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);
        
        _userContainer = (ContainerUser)data;

        if (_imageOverlay == null)
            _imageOverlay = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer);
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // Called from load and on badgeCount changes; _viewBadge must already exist, so loadView
        // has to come before them.
        _viewBadge.setCount(_userContainer.getBadgeCount());
    }

    /**
     * Falls back to the default user icon when there is no photo value, when the file is missing,
     * or when loading returns null, so the photo view always gets a bitmap.
     */
    protected void showPhoto()
    {
        // Show photo

        Bitmap bitmap = null;

        if (_userContainer.getPhoto() != null && _userContainer.getPhoto().getValue() != null)
        {
            File file = new File(_userContainer.getPhoto().getValue());
            // The bitmap is requested at the photo view's own size, which is the overlay size
            // inset by one margin.
            CustomView.Rect frame = CustomView.Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams());

            if (file.exists())
                bitmap = Styles.getBitmapFromFile(file, frame.size);
        }

        if (bitmap == null)
        {
            BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default);
            bitmap = drawable.getBitmap();
        }

        _imageViewPhoto.setImageBitmap(bitmap);
        _imageViewPhotoOverlay.setImageDrawable(_imageOverlay);
    }

    @Override
    public void load()
    {
        super.load();

        updateState();
    }

    @Override
    public void show()
    {
        super.show();

        showPhoto();
    }

    @Override
    public void hide()
    {
        super.hide();

        // Clearing both images while the row is hidden removes their bitmaps from the views; show
        // loads the photo again.
        _imageViewPhoto.setImageResource(android.R.color.transparent);
        _imageViewPhotoOverlay.setImageResource(android.R.color.transparent);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        CustomView.Rect rect;
        TextView labelTitle;
        TextView labelSubtitle;

        CustomView.Rect contentFrame = _viewContent.getFrame();
        int margin = Styles.marginDefault();

        // The overlay's intrinsic size sets the picture area, and the photo sits inset by one
        // margin inside it.
        rect = new CustomView.Rect(0, 0, _imageOverlay.getIntrinsicWidth(), _imageOverlay.getIntrinsicHeight());
        _imageViewPhoto = new ImageView(getContext());
        _viewContent.addView(_imageViewPhoto);
        _imageViewPhoto.setLayoutParams(rect.inset(new CustomView.Size(margin, margin)).toLayoutParams());
        _imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

        _imageViewPhotoOverlay = new ImageView(getContext());
        _viewContent.addView(_imageViewPhotoOverlay);
        // Added after the photo, so the overlay draws on top of it at the full picture size.
        _imageViewPhotoOverlay.setLayoutParams(rect.toLayoutParams());

        // Title label
        rect = new CustomView.Rect(rect.right(), margin, 0, 0);
        // The title starts at the picture's right edge, one margin down, and may take the content
        // width less its x and one right margin; for example, content 320 and a picture 100 wide
        // with margin 8 leave 212.
        rect.size.width = contentFrame.width();
        rect.size.width -= (rect.left() + margin);

        labelTitle = createLabelWithFont(Styles.fontMedium(), rect, _userContainer.getTitle());
        labelTitle.setTextColor(Styles.colorTextDefault());

        // The next line starts at the title's bottom, read back from the frame that
        // createLabelWithFont stored in the layout params.
        rect = CustomView.Rect.fromLayoutParams(labelTitle.getLayoutParams());
        rect.origin.y = rect.bottom();
        rect.size.width = contentFrame.width() - rect.left() - margin;

        // Subtitle labels

        labelSubtitle = null;
        TextView labelSubtitle2 = null;
        // The job line comes first when present. The company line goes under it, or straight under
        // the title when there is no job, because rect only moves down after a job label.
        String subtitle = _userContainer.getValueForMetadata(Users.MetadataJob);

        if (subtitle != null && subtitle.length() > 0)
        {
            // A new Rect is passed because createLabelWithFont replaces the size of the rect it
            // receives with the measured size, which would shrink the width limit for the company
            // line.
            labelSubtitle = createLabelWithFont(Styles.fontDefault(), new CustomView.Rect(rect), subtitle);
            labelSubtitle.setTextColor(Styles.color2());

            rect.origin.y = CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams()).bottom();
        }

        subtitle = _userContainer.getValueForMetadata(Users.MetadataCompany);

        // The company line keeps the default text color set by createLabelWithFont, while the
        // title and job lines override it.
        if (subtitle != null && subtitle.length() > 0)
            labelSubtitle2 = createLabelWithFont(Styles.fontDefault(), new CustomView.Rect(rect), subtitle);

        // Update Content frame

        contentFrame.size.height = Math.max(CustomView.Rect.fromLayoutParams(_imageViewPhotoOverlay.getLayoutParams()).bottom(), CustomView.Rect.fromLayoutParams(labelTitle.getLayoutParams()).bottom());

        if (labelSubtitle != null)
            contentFrame.size.height = Math.max(contentFrame.height(), CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams()).bottom());

        if (labelSubtitle2 != null)
            contentFrame.size.height = Math.max(contentFrame.height(), CustomView.Rect.fromLayoutParams(labelSubtitle2.getLayoutParams()).bottom());

        // Content height is the lowest bottom among the overlay, the title and any subtitle lines,
        // plus one margin.
        contentFrame.size.height += Styles.marginDefault();
        _viewContent.setFrame(contentFrame);

        _viewBadge = new BadgeView(getContext());
        _viewContent.addView(_viewBadge);
        // Placing the badge's center half its size in from the photo's top-right corner puts the
        // badge's own top-right corner on that corner; the badge is added last, so it draws above
        // the photo.
        _viewBadge.setCenter(new CustomView.Point(CustomView.Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).right() - _viewBadge.getFrame().width() / 2,
                CustomView.Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).top() + _viewBadge.getFrame().height() / 2));

        // Update self frame now

        CustomView.Rect bounds = getFrame();
        bounds.size.height = _viewContent.getFrame().bottom();
        setFrame(bounds);
    }

    /**
     * Measures the text with rectLabel's width as the limit, then stores the measured size into
     * rectLabel, so the caller's rect is changed. The label starts in the alternative text color.
     */
    private TextView createLabelWithFont(Typeface font, CustomView.Rect rectLabel, String text)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);

        label.setTextColor(Styles.colorTextAlternative1());
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        label.setText(text);

        CustomView.Size size = customViewMeasureViewWithMaxWidth(label, rectLabel.width());
        rectLabel.size = size;
        label.setLayoutParams(rectLabel.toLayoutParams());

        return label;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if (event.getSource() == _userContainer)
        {
            // A new photo is loaded straight away; a badge change only needs the count refreshed.
            if (event.getPropertyName().equals("Photo"))
                showPhoto();
            else if (event.getPropertyName().equals("badgeCount"))
                updateState();
        }
    }
}
