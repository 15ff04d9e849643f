/*
 * Renders one timeline entry as a card: an icon with overlay, a title, optional subtitles and
 * relative date, a separator, an optional edit button, an optional image with loading indicator,
 * and HTML text whose links respond to taps. loadView stacks these top to bottom with a running y,
 * then sizes the content view and the template to the final y, adding the social bar's height when
 * it is visible. show decodes the icon and photo bitmaps and refreshes the date; hide replaces
 * them with transparent images; an isLoading change retries the photo. Subclasses change the
 * content by overriding the timelineBaseTemplateGet hooks, which loadView reads once.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.content.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomImageView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ContainerTimelineBaseTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * Shared by all instances and loaded on the first initialize; loadView sizes the icon area
     * from its intrinsic dimensions, so initialize must run before loadView.
     */
    private static BitmapDrawable _imageOverlay;

    protected CustomImageView _imageViewIcon;
    private ImageView _imageViewIconOverlay;
    protected ImageView _imageViewResource;
    private CustomActivityIndicatorView _imageViewResourceLoadingIndicator;
    private TextView _labelText;
    private TextView _labelTitle;
    private TextView _labelSubtitle1;
    private TextView _labelSubtitle2;
    private TextView _labelDate;
    private SocialButton _buttonEdit;

    private ContainerTimelineBase _timelineContainer;

    public ContainerTimelineBaseTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object object)
    {
        super.initialize(object);

        _timelineContainer = (ContainerTimelineBase)object;

        if (_imageOverlay == null)
            _imageOverlay = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer);
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // The date label only exists when the date was positive at load time.
        if (_labelDate != null)
        {
            int date = timelineBaseTemplateGetDate();
            // Dates are compared in whole seconds since the epoch.
            int dateNow = (int)(new Date().getTime() / 1000);

            String strLabel;
            int delta = dateNow - date;
            // Under 5 minutes shows "now"; under an hour shows minutes (delta 1500 gives 25);
            // under a day shows hours, with a separate string for exactly 1 (delta 7300 gives 2);
            // anything older shows absolute date and time. A date in the future gives a negative
            // delta and falls in the "now" case.
            if (delta < 5 * 60)
                strLabel = getContext().getResources().getString(R.string.TimelineDateNow);
            else if (delta < 60 * 60)
                strLabel = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateMinutes), (dateNow - date) / 60);
            else if (delta < 60 * 60 * 24)
            {
                int hours = delta / (60 * 60);
                if (hours == 1)
                    strLabel = getContext().getResources().getString(R.string.TimelineDateHoursOne);
                else
                    strLabel = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateHours), hours);
            }
            else
                strLabel = DateUtils.formatDateTime(getContext(), date * (long)1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

            _labelDate.setText(strLabel);
        }
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        // _buttonEdit is only created when the edit command could execute at load time.
        if (view == _buttonEdit)
            executeCommand(_timelineContainer.getCommandEdit(), null);
    }

    private void showIcon()
    {
        _imageViewIconOverlay.setImageDrawable(_imageOverlay);
        // Clears any previous background so the circle set for the fallback icon does not stay
        // under a real icon.
        _imageViewIcon.setBackgroundColor(Color.TRANSPARENT);

        Bitmap bitmapIcon = timelineBaseTemplateGetIcon();
        if (bitmapIcon == null)
        {
            bitmapIcon = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_timeline)).getBitmap();

            // A corner radius of half the width turns the square icon view into a circle filled
            // with color2 behind the fallback icon.
            int radius = _imageViewIcon.getLayoutParams().width / 2;
            ShapeDrawable imageViewDrawable =  new ShapeDrawable(new RoundRectShape(new float[] { radius,radius,radius,radius,radius,radius,radius,radius }, null, null));
            imageViewDrawable.getPaint().setColor(Styles.color2());
            _imageViewIcon.setBackground(imageViewDrawable);
        }
        _imageViewIcon.setImageBitmap(bitmapIcon);
    }

    protected void showPhoto()
    {
        // The image view only exists when an image size was available at load time.
        if (_imageViewResource != null)
        {
            Bitmap bitmap = timelineBaseTemplateGetImage();
            if (bitmap != null)
                _imageViewResource.setImageBitmap(bitmap);

            // Spins only while no bitmap is available and the container is still loading.
            _imageViewResourceLoadingIndicator.setIsAnimating(bitmap == null && _timelineContainer.getIsLoading());
        }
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

        showIcon();
        showPhoto();
        updateState();
    }

    @Override
    public void hide()
    {
        super.hide();

        // Replaces the bitmaps with transparent images while hidden; show decodes them again.
        _imageViewIconOverlay.setImageResource(android.R.color.transparent);
        _imageViewIcon.setImageResource(android.R.color.transparent);
        if (_imageViewResource != null)
            _imageViewResource.setImageResource(android.R.color.transparent);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // Insets the content horizontally by the default margin on each side.
        _viewContent.setFrame(_viewContent.getFrame().inset(new CustomView.Size(Styles.marginDefault(), 0)));

        int marginDefault = Styles.marginDefault();

        // The icon area matches the overlay's intrinsic size; the icon image sits inside it, inset
        // by one margin on every side.
        CustomView.Rect rectIcon = new CustomView.Rect(0, 0, _imageOverlay.getIntrinsicWidth(), _imageOverlay.getIntrinsicHeight());

        _imageViewIcon = new CustomImageView(getContext());
        _viewContent.addView(_imageViewIcon);
        _imageViewIcon.setLayoutParams(rectIcon.inset(new CustomView.Size(marginDefault, marginDefault)).toLayoutParams());
        _imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        _imageViewIcon.setBackgroundColor(Color.GREEN);

        _imageViewIconOverlay = new ImageView(getContext());
        _viewContent.addView(_imageViewIconOverlay);
        _imageViewIconOverlay.setLayoutParams(rectIcon.toLayoutParams());
        _imageViewIconOverlay.setVisibility(View.GONE);

        _labelTitle = new TextView(getContext());
        _viewContent.addView(_labelTitle);
        // The title column starts at the right edge of the icon area, one margin below the top.
        CustomView.Rect rectTitle = new CustomView.Rect(rectIcon.right(), 0 + marginDefault, 0, 0);
        rectTitle.size.width = _viewContent.getBounds().width() - rectTitle.left() - marginDefault;
        _labelTitle.setTextColor(Styles.colorTextDefault());
        _labelTitle.setTypeface(Styles.fontMedium());
        _labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelTitle.setText(timelineBaseTemplateGetTitle());
        rectTitle.size.height = customViewMeasureViewWithMaxWidth(_labelTitle, rectTitle.width()).height;
        _labelTitle.setLayoutParams(rectTitle.toLayoutParams());

        int y = rectTitle.bottom();

        String subtitle1 = timelineBaseTemplateGetSubtitle1();
        if (subtitle1 != null && subtitle1.length() > 0)
        {
            _labelSubtitle1 = new TextView(getContext());
            _viewContent.addView(_labelSubtitle1);
            // Copies the title's frame to get the column's x, then overrides width and y.
            CustomView.Rect rectsubtitle1 = CustomView.Rect.fromLayoutParams(_labelTitle.getLayoutParams());
            rectsubtitle1.size.width = _viewContent.getBounds().width() - rectsubtitle1.left() - marginDefault;
            rectsubtitle1.origin.y = y;
            _labelSubtitle1.setTextColor(Styles.color2());
            _labelSubtitle1.setTypeface(Styles.fontDefault());
            _labelSubtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            _labelSubtitle1.setText(subtitle1);
            rectsubtitle1.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle1, rectsubtitle1.width()).height;
            _labelSubtitle1.setLayoutParams(rectsubtitle1.toLayoutParams());

            y = rectsubtitle1.bottom();
        }

        String subtitle2 = timelineBaseTemplateGetSubtitle2();
        if (subtitle2 != null && subtitle2.length() > 0)
        {
            _labelSubtitle2 = new TextView(getContext());
            _viewContent.addView(_labelSubtitle2);
            CustomView.Rect rectsubtitle2 = CustomView.Rect.fromLayoutParams(_labelTitle.getLayoutParams());
            rectsubtitle2.size.width = _viewContent.getBounds().width() - rectsubtitle2.left() - marginDefault;
            rectsubtitle2.origin.y = y;
            _labelSubtitle2.setTextColor(Styles.colorTextAlternative1());
            _labelSubtitle2.setTypeface(Styles.fontDefault());
            _labelSubtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            _labelSubtitle2.setText(subtitle2);
            rectsubtitle2.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle2, rectsubtitle2.width()).height;
            _labelSubtitle2.setLayoutParams(rectsubtitle2.toLayoutParams());

            y = rectsubtitle2.bottom();
        }

        if (timelineBaseTemplateGetDate() > 0)
        {
            _labelDate = new TextView(getContext());
            _viewContent.addView(_labelDate);
            // The date row spans the content width less two margins and is right aligned. The
            // placeholder text only measures a single-line height; updateState sets the real text.
            CustomView.Rect rectDate = new CustomView.Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
            _labelDate.setSingleLine();
            _labelDate.setTextColor(Styles.colorTextAlternative1());
            _labelDate.setTypeface(Styles.fontDefault());
            _labelDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            _labelDate.setGravity(Gravity.RIGHT);
            _labelDate.setText("MEASURE");
            rectDate.size.height = customViewMeasureViewWithMaxWidth(_labelDate, rectDate.width()).height;
            // Pushes the date down so its bottom lines up with the icon's bottom; e.g. icon bottom
            // 120 and date bottom 90 move it down 30.
            if (rectDate.bottom() < rectIcon.bottom())
                rectDate.origin.y += rectIcon.bottom() - rectDate.bottom();
            _labelDate.setLayoutParams(rectDate.toLayoutParams());

            y = rectDate.bottom();
        }

        // Continues below whichever is lower, the icon or the text column, plus a margin.
        y = (rectIcon.bottom() > y ? rectIcon.bottom() : y) + Styles.marginDefault();

        CustomView viewSeparator1 = new CustomView(getContext());
        _viewContent.addView(viewSeparator1);
        viewSeparator1.setFrame(new CustomView.Rect(0, y, _viewContent.getBounds().width(), Styles.marginSeparator()));
        viewSeparator1.setBackgroundColor(Styles.colorSeparator());
        y = viewSeparator1.getFrame().bottom() + marginDefault;

        // Checked only here, so the button is neither added nor removed if the command's state
        // changes later.
        if (_timelineContainer.getCommandEdit() != null && _timelineContainer.getCommandEdit().canExecute(null))
        {
            _buttonEdit = new SocialButton(getContext(), R.drawable.sharing_edit, R.drawable.sharing_edit);
            _viewContent.addView(_buttonEdit);
            _buttonEdit.setCenter(new CustomView.Point(_viewContent.getBounds().center().x, y + _buttonEdit.getFrame().height() / 2));
            _buttonEdit.setTitle(getContext().getResources().getString(R.string.TimelineButtonEdit));
            _buttonEdit.setOnClickListener(this);
            y = _buttonEdit.getFrame().bottom();

            // Applied after y was taken from the frame, so it does not change the spacing below.
            _buttonEdit.inset(new CustomView.Size(0, -Styles.marginDefault()));

            CustomView viewSeparator2 = new CustomView(getContext());
            _viewContent.addView(viewSeparator2);
            viewSeparator2.setBackgroundColor(Styles.colorSeparator());
            viewSeparator2.setFrame(new CustomView.Rect(0, y + marginDefault, _viewContent.getBounds().width(), Styles.marginSeparator()));

            y = viewSeparator2.getFrame().bottom() + marginDefault;
        }

        CustomView.Size imageSize = timelineBaseTemplateGetImageSize();
        if (imageSize != null)
        {
            _imageViewResource = new ImageView(getContext());
            _viewContent.addView(_imageViewResource);
            int imageWidth = _viewContent.getBounds().width();
            // Keeps the image's aspect ratio at full content width; e.g. width 600 and a 1200x800
            // image give height 400.
            int imageHeight = (int)((float)imageWidth / imageSize.width * imageSize.height);
            CustomView.Rect rectImage = new CustomView.Rect(0, y, imageWidth, imageHeight);
            _imageViewResource.setLayoutParams(rectImage.toLayoutParams());

            _imageViewResourceLoadingIndicator = new CustomActivityIndicatorView(getContext());
            _viewContent.addView(_imageViewResourceLoadingIndicator);
            _imageViewResourceLoadingIndicator.setStyle(2);
            // The loading indicator is centered over the image area.
            _imageViewResourceLoadingIndicator.setCenter(new CustomView.Point(rectImage.origin.x + rectImage.size.width / 2, rectImage.origin.y + rectImage.size.height / 2));

            y = rectImage.bottom() + marginDefault;
        }

        String strText = timelineBaseTemplateGetText();
        if (strText != null && strText.length() > 0)
        {
            _labelText = new TextView(getContext());
            _viewContent.addView(_labelText);
            _labelText.setTextColor(Styles.colorTextDefault());
            _labelText.setLinkTextColor(Styles.colorDefaultDark());
            // Newlines become line breaks because HTML collapses them; tabs are dropped.
            _labelText.setText(Html.fromHtml(strText.replace("\n", "<br/>").replace("\t", "")));
            _labelText.setTypeface(Styles.fontDefault());
            _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            // makes links inside the text clickable without making the whole label handle touches
            _labelText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View textView, MotionEvent event)
                {
                    TextView tv = (TextView)textView;
                    CharSequence text = tv.getText();
                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
                    int action = event.getAction();
                    boolean handled = false;
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
                    {
                        // Converts the touch point into text-layout coordinates by removing
                        // padding and adding scroll.
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        x -= tv.getTotalPaddingLeft();
                        y -= tv.getTotalPaddingTop();
                        x += tv.getScrollX();
                        y += tv.getScrollY();

                        Layout layout = tv.getLayout();
                        int line = layout.getLineForVertical(y);
                        int offset = layout.getOffsetForHorizontal(line, x);

                        // Only a span at the exact character offset under the touch counts as a
                        // link hit.
                        ClickableSpan[] links = spannable.getSpans(offset, offset, ClickableSpan.class);
                        if (links.length != 0)
                        {
                            // The link fires on release only; the down event is still consumed so
                            // the view keeps receiving the rest of the gesture. Touches outside
                            // links return false.
                            if (action == MotionEvent.ACTION_UP)
                                links[0].onClick(tv);

                            handled = true;
                        }
                    }
                    return handled;
                }
            });

            CustomView.Rect rectText = new CustomView.Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
            CustomView.Size sizeText = customViewMeasureViewWithMaxWidth(_labelText, rectText.width());
            rectText.size.height = sizeText.height;
            _labelText.setLayoutParams(rectText.toLayoutParams());

            y = rectText.bottom() + Styles.marginDefault();
        }

        CustomView.Rect rectContent = _viewContent.getFrame();
        // The content height becomes the running y, so the card ends right after the last element.
        rectContent.size.height = y;
        _viewContent.setFrame(rectContent);

        // The template's own height also covers the social bar when it is visible.
        if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE)
            y += _barSocial.getFrame().size.height;

        CustomView.Rect rect = getFrame();
        rect.size.height = y;
        setFrame(rect);
    }

    /**
     * Uses the timeline title when it is non-empty, otherwise the container's general title.
     */
    protected String timelineBaseTemplateGetTitle()
    {
        String strTitle = _timelineContainer.getTimelineTitle();
        if (strTitle == null || !(strTitle.length() > 0))
            strTitle = _timelineContainer.getTitle();

        return strTitle;
    }

    /**
     * Returns null by default, so no first subtitle row is created.
     */
    protected String timelineBaseTemplateGetSubtitle1()
    {
        return null;
    }

    /**
     * Uses the timeline subtitle when it is non-empty, otherwise the preview subtitle.
     */
    protected String timelineBaseTemplateGetSubtitle2()
    {
        String strSubtitle = _timelineContainer.getTimelineSubtitle();
        if (strSubtitle == null || !(strSubtitle.length() > 0))
            strSubtitle = _timelineContainer.getPreviewSubtitle();

        return strSubtitle;
    }

    protected int timelineBaseTemplateGetDate()
    {
        return _timelineContainer.getTimelineDateShow();
    }

    protected String timelineBaseTemplateGetText()
    {
        return _timelineContainer.getTimelineText();
    }

    protected Bitmap timelineBaseTemplateGetIcon()
    {
        ContentResource resource = _timelineContainer.getTimelineResourceIcon();
        // Returns null when there is no resource, no path or no file on disk; otherwise decodes
        // the file at the icon view's size.
        if (resource == null || resource.getValue() == null || !new File(resource.getValue()).exists())
            return null;

        CustomView.Rect rectIcon = CustomView.Rect.fromLayoutParams(_imageViewIcon.getLayoutParams());
        return Styles.getBitmapFromFile(resource.getValue(), rectIcon.size);
    }

    /**
     * A null result means no image view or loading indicator is created.
     */
    protected CustomView.Size timelineBaseTemplateGetImageSize()
    {
        if (_timelineContainer.getTimelineResourceImage() != null)
            return new CustomView.Size(_timelineContainer.getTimelineResourceImage().getPixelWidth(), _timelineContainer.getTimelineResourceImage().getPixelHeight());
        else
            return null;
    }

    /**
     * Reads _imageViewResource's size, so it may only be called once that view exists, as
     * showPhoto ensures.
     */
    protected Bitmap timelineBaseTemplateGetImage()
    {
        ContentResource resource = _timelineContainer.getTimelineResourceImage();
        if (resource == null || resource.getValue() == null)
            return null;

        File file = new File(resource.getValue());
        if (file.exists())
        {
            CustomView.Rect rectImage = CustomView.Rect.fromLayoutParams(_imageViewResource.getLayoutParams());
            return Styles.getBitmapFromFile(file, rectImage.size);
        }
        else
            return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        // Reacts only to this template's own container; a change in loading state retries the
        // photo and updates the indicator.
        if (evt.getSource() == _timelineContainer && evt.getPropertyName().equals("isLoading"))
            showPhoto();
    }

    @Override
    protected boolean baseTemplateLoadsBarSocial()
    {
        return true;
    }
}
