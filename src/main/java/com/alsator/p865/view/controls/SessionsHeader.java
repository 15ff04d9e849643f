/*
 * Shows a horizontally scrolling row of round day buttons, one for each calendar day that has at
 * least one visible session, and reports which day's sessions are selected. initialize groups the
 * sessions passed as options by local midnight of their start time, and the constructor then picks
 * the starting day. loadView builds one button per date in the same order as _dates, so a button's
 * index in _buttonsDates is also its date's index. setFrame triggers updateLayout on size changes,
 * updateState repaints the highlight, and clicks move the selection and notify the Listener, which
 * then reads getSessionsVisible.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Tap handler for the day buttons created in loadView.
 */
public class SessionsHeader extends CustomView implements View.OnClickListener {

    /**
     * Receives a callback only when a click actually moves the selection to a different day, not
     * on the initial selection.
     */
    public interface Listener {
        public void sessionHeaderVisibleSessionsChanged(SessionsHeader header);
    }

    private Listener _listener;

    /**
     * Distinct session days, each normalized to local midnight and sorted ascending, so equal days
     * compare equal as Date keys.
     */
    private ArrayList<Date> _dates;
    private HashMap<Date, ArrayList<ContainerSession>> _indexDateSessions;
    /**
     * Parallel to _dates: the button at index i shows the date at index i.
     */
    private ArrayList<CustomView> _buttonsDates;

    private HorizontalScrollView _viewScroll;
    private CustomView _viewScrollContent;

    /**
     * Index into _dates and _buttonsDates; -1 means no day is selected, which only happens when
     * there are no dates.
     */
    private int _indexSelectedDay;

    public SessionsHeader(Context context) {
        super(context);
    }

    public SessionsHeader(Object options, Context context) {
        super(context, options);

        // Select the first day from today on, otherwise the last day
        this._indexSelectedDay = -1;
        // _dates is filled by initialize, so the selection below depends on that list being ready
        // when the superclass constructor returns. Example with dates Mon, Wed, Fri: today
        // Thursday selects Fri (index 2); today Saturday matches nothing, so the fallback also
        // selects index 2.
        if (this._dates.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Today is truncated to midnight the same way the session dates are, so a session
            // later today still compares as >= today.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date dateCurrent = calendar.getTime();

            for (int i = 0; i < this._dates.size(); i++) {
                Date date = this._dates.get(i);
                int res = date.compareTo(dateCurrent);
                if (res >= 0) {
                    this._indexSelectedDay = i;
                    break;
                }
            }
            if (this._indexSelectedDay == -1) {
                this._indexSelectedDay = this._dates.size() - 1;
            }
        }

        updateState();
    }

    @Override
    protected void initialize(Object options) {
        super.initialize(options);

        this._dates = new ArrayList<Date>();
        this._indexDateSessions = new HashMap<Date, ArrayList<ContainerSession>>();
        this._buttonsDates = new ArrayList<CustomView>();

        // Any options other than a List leave all three collections empty, and the header then
        // shows no buttons.
        if (options instanceof List) {
            List<Object> sessions = (List<Object>)options;
            for (Object objectItem : sessions) {
                // Items that are not sessions, have no start time, or are hidden are dropped, so
                // days holding only hidden sessions get no button.
                if (!(objectItem instanceof ContainerSession))
                {
                    continue;
                }
                ContainerSession session = (ContainerSession)objectItem;
                if (session.getStartsOn() == null) {
                    continue;
                }
                if (session.getIsHidden()) {
                    continue;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(session.getStartsOn());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date date = calendar.getTime();

                // A day's list is created the first time that day is seen; later sessions on the
                // same day are appended in the order they appear in options.
                if (!this._dates.contains(date)) {
                    this._dates.add(date);
                    this._indexDateSessions.put(date, new ArrayList<ContainerSession>());
                }

                this._indexDateSessions.get(date).add(session);
            }

            // Sorting happens after grouping, so button order is chronological regardless of the
            // order in the input list.
            Collections.sort(this._dates, new Comparator<Date>() {
                public int compare(Date lhs, Date rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }

    private void updateState() {
        for (int i = 0; i < this._buttonsDates.size(); i++) {
            CustomView view = this._buttonsDates.get(i);
            GradientDrawable drawable = new GradientDrawable();
            // A radius of half the button width turns the square button into a circle; only the
            // selected index gets a white fill.
            drawable.setCornerRadius(view.getBounds().width() / 2);
            if (i == this._indexSelectedDay) {
                drawable.setColor(Styles.colorWhite());
            } else {
                drawable.setColor(Color.TRANSPARENT);
            }
            drawable.setStroke(0, 0);

            view.setBackgroundDrawable(drawable);
        }
    }

    private void buttonClicked(View view) {
        if (this._buttonsDates.contains(view)) {

            // indexOf relies on the buttons and dates sharing indices; clicking the
            // already-selected day changes nothing and fires no callback.
            int indexSelection = this._buttonsDates.indexOf(view);
            if (indexSelection != this._indexSelectedDay) {
                this._indexSelectedDay = indexSelection;
                updateState();

                if (this._listener != null) {
                    this._listener.sessionHeaderVisibleSessionsChanged(this);
                }
            }
        }
    }

    private void updateLayout() {
        // Returns early until loadView has created the scroll view.
        if (this._viewScroll == null) {
            return;
        }
        this._viewScroll.setLayoutParams(getBounds().toLayoutParams());

        this._viewScrollContent.setFrame(getBounds());

        int marginDefault = Styles.marginDefault();
        int width = 0;

        // Buttons are placed left to right, vertically centered, with marginDefault between them.
        // With 40px buttons and a 10px margin, centers land at 20, 70 and 120, and width ends at
        // 150.
        for (CustomView viewDate : this._buttonsDates) {
            viewDate.setCenter(new Point(width + viewDate.getFrame().width() / 2,
                    this._viewScrollContent.getBounds().height() / 2));
            width = viewDate.getFrame().right() + marginDefault;
        }

        // לא להוסיף את המרווח הגדול אחרי היורד
        if (width > 0) {
            width -= marginDefault;
        }

        Rect frameRect = this._viewScrollContent.getBounds();
        frameRect.size.width = width;

        // Content narrower than the header is centered: with a 300px header, x = (300 - 140) / 2 =
        // 80.
        if (getBounds().width() > frameRect.width()) {
            frameRect.origin.x = (getBounds().width() - frameRect.width()) / 2;
        }

        // לא להדביק לשפה של המסך (אבל כן להצמיד - לא להשאיר מרווח ריק משמאל)
        if (frameRect.origin.x < marginDefault) {
            frameRect.origin.x = marginDefault;
        }

        this._viewScrollContent.setFrame(frameRect);
    }

    @Override
    protected void loadView() {
        super.loadView();

        // The header is fixed at 50dp high; buttons are squares of height minus 10dp placed 5dp
        // from the top, so a 50dp header gives 40dp buttons centered vertically.
        setFrame(new Rect(0, 0, 0, Styles.ConvertDPToPX(50.0f)));
        setBackgroundColor(Styles.colorGray());

        this._viewScroll = new HorizontalScrollView(getContext());
        addView(this._viewScroll);
        this._viewScrollContent = new CustomView(getContext());
        this._viewScroll.addView(this._viewScrollContent);

        for (Date date : this._dates) {
            CustomView viewDate = new CustomView(getContext());
            this._viewScrollContent.addView(viewDate);
            this._buttonsDates.add(viewDate);

            int top = Styles.ConvertDPToPX(5.0f);
            viewDate.setFrame(new Rect(0, top, getBounds().height() - Styles.ConvertDPToPX(10.0f),
                    getBounds().height() - Styles.ConvertDPToPX(10.0f)));
            viewDate.setOnClickListener(this);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Each button shows the localized weekday name above the day of the month.
            String strDay = "";
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    strDay = getContext().getString(R.string.DaySunday);
                    break;
                case Calendar.MONDAY:
                    strDay = getContext().getString(R.string.DayMonday);
                    break;
                case Calendar.TUESDAY:
                    strDay = getContext().getString(R.string.DayTuesday);
                    break;
                case Calendar.WEDNESDAY:
                    strDay = getContext().getString(R.string.DayWednesday);
                    break;
                case Calendar.THURSDAY:
                    strDay = getContext().getString(R.string.DayThursday);
                    break;
                case Calendar.FRIDAY:
                    strDay = getContext().getString(R.string.DayFriday);
                    break;
                case Calendar.SATURDAY:
                    strDay = getContext().getString(R.string.DaySaturday);
                    break;
            }

            TextView labelTextDay = createLabelWithParent(viewDate, strDay, Styles.fontMedium(),
                    Styles.ConvertSPToPX(12.0f), Styles.color2());
            TextView labelDay = createLabelWithParent(viewDate,
                    String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), Styles.fontBold(),
                    Styles.ConvertSPToPX(16.0f), Color.BLACK);
            // Combined height of both labels, used to center the pair vertically inside the
            // button.
            int offsetY = labelTextDay.getLayoutParams().height + labelDay.getLayoutParams().height;

            Rect rectTextDay = Rect.fromLayoutParams(labelTextDay.getLayoutParams());
            rectTextDay.origin.x = (viewDate.getBounds().width() - rectTextDay.width()) / 2;
            rectTextDay.origin.y = (viewDate.getBounds().height() - offsetY) / 2;
            labelTextDay.setLayoutParams(rectTextDay.toLayoutParams());

            Rect rectDay = Rect.fromLayoutParams(labelDay.getLayoutParams());
            rectDay.origin.x = (viewDate.getBounds().width() - rectDay.width()) / 2;
            // The day-of-month label starts directly under the weekday label, horizontally
            // centered on its own width.
            rectDay.origin.y = rectTextDay.bottom();
            labelDay.setLayoutParams(rectDay.toLayoutParams());
        }
    }

    /**
     * The sp argument is already a pixel size (callers convert with ConvertSPToPX), which is why
     * it is applied with COMPLEX_UNIT_PX.
     */
    private TextView createLabelWithParent(CustomView view, String text, Typeface typeface, float sp, int color) {
        TextView label = new TextView(getContext());
        view.addView(label);

        label.setSingleLine();
        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
        label.setTextColor(color);
        label.setText(text);

        Rect rect = new Rect(0, 0, 0, 0);
        // Measured against the button's width, so the label's size is no wider than the button.
        rect.size = customViewMeasureViewWithMaxWidth(label, view.getBounds().width());
        label.setLayoutParams(rect.toLayoutParams());

        return label;
    }

    @Override
    public void setFrame(Rect frame) {
        // The first frame always counts as a size change, so the first setFrame always runs
        // updateLayout; later frames that only move the header skip it.
        boolean isSizeChanged = getFrame() == null;
        if (!isSizeChanged) {
            isSizeChanged = frame.width() != getFrame().width() || frame.height() != getFrame().height();
        }

        super.setFrame(frame);

        if (isSizeChanged) {
            updateLayout();
        }
    }

    public void setHeaderListener(Listener listener) {
        this._listener = listener;
    }

    public ArrayList<ContainerSession> getSessionsVisible() {
        // Returns null when no day is selected; otherwise the session list stored for that day in
        // _indexDateSessions.
        if (this._indexSelectedDay < 0) {
            return null;
        }
        if (this._indexSelectedDay >= this._dates.size()) {
            return null;
        }

        Date date = this._dates.get(this._indexSelectedDay);
        return this._indexDateSessions.get(date);
    }

    @Override
    public void onClick(View view) {
        buttonClicked(view);
    }
}
