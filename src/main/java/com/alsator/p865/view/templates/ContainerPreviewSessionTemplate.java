/*
 * Builds a preview row for a session: a start time and a duration stacked on the left, a round
 * icon to their right over a vertical separator line, and a title and subtitle beside the icon.
 * loadView creates every child inside the base template's content view. It sizes each time label
 * from a widest-case sample text first and only then sets the real text, so these labels line up
 * whatever their values. updateLayout then positions the children and grows the content view and
 * the template to fit. load and unload fill and clear the icon image, which loadView must already
 * have created.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ContainerPreviewSessionTemplate extends ContainerPreviewBaseTemplate
{
    private TextView                    _labelStartsOn;
    private TextView                    _labelDuration;
    private CustomView                  _viewCircle;
    private ImageView                   _viewImage;
    private CustomView                  _viewSeparator;
    private TextView                    _labelTitle;
    private TextView                    _labelSubtitle;

    /**
     * Set by initialize from the data object and read by loadView, the text getters and load, so
     * it must be set before any of them runs.
     */
    private ContainerSession            _sessionContainer;

    /**
     * Static, so the widest-looking time is searched for once per process and then shared by every
     * session preview; it reflects the time format in effect at that first search.
     */
    private static Date                 _dateStartsOnLayout;

    public ContainerPreviewSessionTemplate(ContainerBase containerForStateUpdates, Context context)
    {
        super(containerForStateUpdates, context);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);
        // The cast throws ClassCastException if data is not a ContainerSession.
        _sessionContainer = (ContainerSession)data;
    }

    /**
     * With layoutText true it returns the formatted widest time of day instead of the session's
     * own time, for sizing the label; with false it returns the session start formatted the same
     * way, or null when there is none.
     */
    private String getTextStartsOn(boolean layoutText)
    {
        Date date = _sessionContainer.getStartsOn();

        if (layoutText)
        {
            if (_dateStartsOnLayout == null)
            {
                // Find the time of day whose formatted text is widest, to size the label for any value
                TextView label = createLabelWithText("", Styles.fontDefault(), Color.WHITE);
                int widthMax = 0;

                Calendar calendar = Calendar.getInstance();

                // Tries all 1440 times of day on one fixed date. The strict comparison keeps the
                // first time found at each new maximum, so if 10:00 and 12:00 measure the same,
                // 10:00 is kept.
                for (int hour = 0 ; hour <= 23 ; ++hour)
                    for (int minute = 0 ; minute <= 59 ; ++minute)
                    {
                        calendar.set(2017, 12, 31, hour, minute);
                        calendar.getTime();

                        // Formats only the time part, in the device's 12- or 24-hour style,
                        // exactly as the final return formats the real start.
                        label.setText(DateUtils.formatDateTime(getContext(), calendar.getTime().getTime(), DateUtils.FORMAT_SHOW_TIME));

                        CustomView.Size size = customViewMeasureViewWithMaxWidth(label, 9999999);

                        if (size.width > widthMax)
                        {
                            widthMax = size.width;
                            _dateStartsOnLayout = calendar.getTime();
                        }
                    }

                // createLabelWithText added the probe label to the content view, so it is taken
                // out again once measuring is done.
                _viewContent.removeView(label);
            }

            // This stays null only if no time measured a positive width; the method then returns
            // null below, and the search runs again on the next call.
            date = _dateStartsOnLayout;
        }

        if (date == null)
            return null;

        return DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * In layout mode it returns a fixed sample of eight hours fifty-five minutes, used as a
     * wide-case text for sizing the label. Otherwise it formats the span between start and end as
     * hours and minutes and drops any zero part.
     */
    private String getTextDuration(boolean layoutText)
    {
        if (layoutText)
            return String.format("8 %s 55 %s", getContext().getString(R.string.DateDurationShortHour), getContext().getString(R.string.DateDurationShortMinute));

        Date startsOn = _sessionContainer.getStartsOn();
        Date endsOn = _sessionContainer.getEndsOn();

        if (startsOn == null || endsOn == null)
            return null;

        String result = "";

        Calendar calendar = Calendar.getInstance();

        // The difference is read as a UTC instant, so HOUR_OF_DAY and MINUTE give the span itself
        // with no local offset added, and seconds are ignored. For example, 5,400,000 ms gives 1
        // hour and 30 minutes, and exactly 7,200,000 ms gives only the hour part.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        long difference = _sessionContainer.getEndsOn().getTime() - _sessionContainer.getStartsOn().getTime();

        calendar.setTimeInMillis(difference);

        if (calendar.get(Calendar.HOUR_OF_DAY) > 0)
            result += String.format("%d %s", calendar.get(Calendar.HOUR_OF_DAY), getContext().getString(R.string.DateDurationShortHour));

        if (calendar.get(Calendar.MINUTE) > 0)
        {
            if (calendar.get(Calendar.HOUR_OF_DAY) > 0)
                result += " ";

            result += String.format("%d %s", calendar.get(Calendar.MINUTE), getContext().getString(R.string.DateDurationShortMinute));
        }

        // A span under one minute leaves both parts empty and yields null, so the label shows no
        // text.
        if (result.length() == 0)
            return null;

        return result;
    }

    /**
     * Lays out the children from left to right, using sizes already fixed by loadView. The start
     * and duration labels keep their measured widest-case sizes, the circle's x comes from the
     * wider of the two, and the title and subtitle take the width that is left.
     */
    private void updateLayout()
    {
        CustomView.Rect frameCircle;
        int circleTop;

        int margin = Styles.marginDefault();

        CustomView.Rect labelStartsOnFrame = CustomView.Rect.fromLayoutParams(_labelStartsOn.getLayoutParams());
        labelStartsOnFrame.origin = new CustomView.Point(margin, Styles.marginDefault());
        _labelStartsOn.setLayoutParams(labelStartsOnFrame.toLayoutParams());

        CustomView.Rect labelDurationFrame = CustomView.Rect.fromLayoutParams(_labelDuration.getLayoutParams());
        labelDurationFrame.origin = new CustomView.Point(margin, labelStartsOnFrame.bottom());
        _labelDuration.setLayoutParams(labelDurationFrame.toLayoutParams());

        frameCircle = _viewCircle.getBounds();
        // From here, margin holds the circle's x offset, not a margin.
        margin = Math.max(labelStartsOnFrame.right(), labelDurationFrame.right()) + Styles.marginDefault();
        circleTop = Styles.marginDefault();

        frameCircle = frameCircle.offset(margin, circleTop);
        _viewCircle.setFrame(frameCircle);

        margin = _viewCircle.getFrame().right() + Styles.marginDefault();

        // The title and subtitle each get the content width minus their x and one right margin;
        // for example, content 320, x 120 and margin 8 give 192. Only their height comes from
        // measuring.
        CustomView.Rect labelTitleFrame = new CustomView.Rect(margin, Styles.marginDefault(),
                _viewContent.getBounds().width() - margin - Styles.marginDefault(), 0);

        CustomView.Size sizeLabelTitle = customViewMeasureViewWithMaxWidth(_labelTitle, labelTitleFrame.width());
        labelTitleFrame.size.height = sizeLabelTitle.height;
        _labelTitle.setLayoutParams(labelTitleFrame.toLayoutParams());

        CustomView.Rect labelSubtitleFrame = new CustomView.Rect(margin, labelTitleFrame.bottom(),
                _viewContent.getBounds().width() - margin - Styles.marginDefault(), 0);

        CustomView.Size sizeLabelSubtitle = customViewMeasureViewWithMaxWidth(_labelSubtitle, labelSubtitleFrame.width());
        labelSubtitleFrame.size.height = sizeLabelSubtitle.height;
        _labelSubtitle.setLayoutParams(labelSubtitleFrame.toLayoutParams());

        CustomView.Rect contentFrame = _viewContent.getFrame();
        // Content height is the lowest bottom among the left labels, the circle and the subtitle,
        // plus one margin below.
        contentFrame.size.height = Math.max(labelDurationFrame.bottom(), _viewCircle.getFrame().bottom());
        contentFrame.size.height = Math.max(contentFrame.height(), labelSubtitleFrame.bottom());

        contentFrame.size.height += Styles.marginDefault();

        _viewContent.setFrame(contentFrame);

        // A vertical line whose left edge sits at the circle's horizontal center and which spans
        // the full content height; it was added before the circle, so the circle draws over it.
        CustomView.Rect separatorFrame = new CustomView.Rect(_viewCircle.getFrame().left() + _viewCircle.getFrame().width() / 2, 0,
                _viewSeparator.getFrame().width(), _viewContent.getBounds().height());
        _viewSeparator.setFrame(separatorFrame);

        // Update self frame now

        CustomView.Rect bounds = getFrame();
        // The template is only as tall as its content view's bottom edge.
        bounds.size.height = _viewContent.getFrame().bottom();
        setFrame(bounds);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    @Override
    public void load()
    {
        super.load();

        if (_sessionContainer.getFilePathIcon() != null)
        {
            CustomView.Rect rectImage = CustomView.Rect.fromLayoutParams(_viewImage.getLayoutParams());

            // The bitmap is requested at the image view's layout size, which loadView set to the
            // circle inset by 5 dp.
            Bitmap bitmap = Styles.getBitmapFromFile(_sessionContainer.getFilePathIcon(), rectImage.size);

            _viewImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void unload()
    {
        super.unload();
        // Putting a transparent color in place of the bitmap removes the icon from the view while
        // the preview is unloaded; load sets it again.
        _viewImage.setImageResource(android.R.color.transparent);
    }

    @Override
    protected void loadView()
    {
        // _viewContent must exist before the labels, separator and circle below are added to it.
        super.loadView();
        
        CustomView.Rect rect;

        // Each time label is sized from its layout text and then given its real text without
        // resizing, so its frame fits the widest case.
        _labelStartsOn = createLabelWithText(getTextStartsOn(true), Styles.fontDefault(), Styles.color1());
        _labelStartsOn.setText(getTextStartsOn(false));

        _labelDuration = createLabelWithText(getTextDuration(true), Styles.fontDefault(), Styles.color2());
        _labelDuration.setText(getTextDuration(false));

        _labelTitle = createLabelWithText(_sessionContainer.getTitle(), Styles.fontDefault(), Styles.colorTextDefault());
        _labelSubtitle = createLabelWithText(_sessionContainer.getPreviewSubtitle(), Styles.fontDefault(), Styles.color2());

        _viewSeparator = new CustomView(getContext());
        _viewContent.addView(_viewSeparator);
        rect = new CustomView.Rect(0, 0, Styles.marginSeparator(), 0);
        _viewSeparator.setFrame(rect);
        _viewSeparator.setBackgroundColor(Styles.colorGray());

        _viewCircle = new CustomView(getContext());
        _viewContent.addView(_viewCircle);
        // A 40 dp square; with the corner radius set below to half its width, the white background
        // draws as a circle.
        rect = new CustomView.Rect(0, 0, Styles.ConvertDPToPX(40.0F), Styles.ConvertDPToPX(40.0F));
        _viewCircle.setFrame(rect);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((_viewCircle.getBounds().width() / 2));
        drawable.setColor(Color.WHITE);
        drawable.setStroke(0, Color.TRANSPARENT);

        //noinspection deprecation
        _viewCircle.setBackgroundDrawable(drawable);

        _viewImage = new ImageView(getContext());
        _viewCircle.addView(_viewImage);
        // The icon fills the circle inset by 5 dp and is scaled so it fits without cropping.
        _viewImage.setLayoutParams(_viewCircle.getBounds().inset(new CustomView.Size(Styles.ConvertDPToPX(5.0F), Styles.ConvertDPToPX(5.0F))).toLayoutParams());
        _viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Runs last because it reads the frames of every child created above.
        updateLayout();
    }
    
    /**
     * Adds a label to the content view and sizes it to its text against a huge maximum width,
     * which keeps the text from wrapping; its origin stays at the default of a new Rect until
     * updateLayout moves it.
     */
    private TextView createLabelWithText(String text, Typeface font, int textColor)
    {
        TextView label = new TextView(getContext());
        _viewContent.addView(label);

        label.setTextColor(textColor);
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        label.setText(text);

        CustomView.Rect rect = new CustomView.Rect();
        rect.size = customViewMeasureViewWithMaxWidth(label, 9999999);
        label.setLayoutParams(rect.toLayoutParams());

        return label;
    }
}
