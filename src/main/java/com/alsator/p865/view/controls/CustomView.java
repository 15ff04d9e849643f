/*
 * A FrameLayout base class that positions itself by an explicit frame rectangle, stored in its own
 * FrameLayout margins, together with small integer geometry types (Size, Point, Rect) for
 * computing those frames. The constructor runs initialize, loadView and loadViewCompleted in that
 * order, so subclasses read their options and build their children before any frame is set.
 * setFrame keeps a copy of the frame, derives a bounds rect of the same size at origin 0, 0, and
 * writes the frame into the layout params. It calls customViewUpdateLayout and the listener only
 * when the size changes. Other helpers reorder or detach the view within its ViewGroup parent and
 * measure or fill child views.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CustomView extends FrameLayout
{
    /**
     * Mutable width and height pair; a Rect built from a Size keeps a reference to it, so changing
     * the Size changes that Rect.
     */
    public static class Size
    {
        public Size(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        public int width;

        public int height;
    }

    public static class Point
    {
        public int x;
        public int y;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * Compares the coordinates and returns false for a null point instead of throwing.
         */
        public boolean pointEqualToPoint(Point point)
        {
            if (point == null) return false;
            else if (x != point.x) return false;
            else if (y != point.y) return false;
            else return true;
        }
    }

    /**
     * Integer rectangle stored as an origin and a size, with right and bottom computed as origin
     * plus size: (10, 20, 100, 50) has right 110 and bottom 70.
     */
    public static class Rect
    {
        public Rect()
        {
            this(0, 0, 0, 0);
        }

        /**
         * Keeps the given Point and Size objects themselves, not copies, so later changes to them
         * show in this Rect.
         */
        public Rect(Point origin, Size size)
        {
            this.origin = origin;
            this.size = size;
        }

        public Rect(int x, int y, int width, int height)
        {
            this(new Point(x, y), new Size(width, height));
        }

        /**
         * Copies through the int constructor, which builds new Point and Size objects; offset,
         * inset and the frame getters rely on this so that edits to a copy never reach the source.
         */
        public Rect(Rect rect)
        {
            this(rect.left(), rect.top(), rect.width(), rect.height());
        }

        public int left()
        {
            return origin.x;
        }

        public int top()
        {
            return origin.y;
        }

        public int width()
        {
            return size.width;
        }

        public int height()
        {
            return size.height;
        }

        public int bottom()
        {
            return origin.y + size.height;
        }

        public int right()
        {
            return origin.x + size.width;
        }

        public void top(int value)
        {
            origin.y = value;
        }

        public void width(int value)
        {
            size.width = value;
        }

        public void height(int value)
        {
            size.height = value;
        }

        /**
         * Uses integer division, so left 0 with width 5 gives center x 2.
         */
        public Point center()
        {
            return new CustomView.Point(left() + width() / 2, top() + height() / 2);
        }

        /**
         * Edges count as inside: with left 0 and width 10, every x from 0 through 10 passes.
         */
        public boolean contains(Point point)
        {
            if (point.x < left()) return false;
            if (point.x > right()) return false;
            else if (point.y < top()) return false;
            else if (point.y > bottom()) return false;
            else return true;
        }

        public boolean isEqualToRect(Rect rect)
        {
            if (origin.x != rect.origin.x) return false;
            else if (origin.y != rect.origin.y) return false;
            else if (size.width != rect.size.width) return false;
            else if (size.height != rect.size.height) return false;
            else return true;
        }

        public Rect offset(Point offset)
        {
            Rect result = new Rect(this);
            result.origin = new CustomView.Point(result.left() + offset.x, result.top() + offset.y);
            return result;
        }

        public Rect offset(int x, int y)
        {
            Rect result = new Rect(this);
            result.origin = new CustomView.Point(result.left() + x, result.top() + y);
            return result;
        }

        /**
         * Moves the origin in by the given width and height and shrinks the size by twice each, so
         * (0, 0, 100, 50) inset by (10, 5) becomes (10, 5, 80, 40); a negative inset grows the
         * rect.
         */
        public Rect inset(Size size)
        {
            Rect result = new Rect(this);
            result.origin.x += size.width;
            result.origin.y += size.height;
            result.size.width -= size.width * 2;
            result.size.height -= size.height * 2;
            return result;
        }

        /**
         * Rects that only touch at an edge count as intersecting, because only a strict gap
         * returns false.
         */
        public boolean intersects(Rect rect)
        {
            if (rect.left() > right()) return false;
            else if (rect.top() > bottom()) return false;
            else if (rect.right() < left()) return false;
            else if (rect.bottom() < top()) return false;
            else return true;
        }

        /**
         * Smallest rect covering both: (0, 0, 10, 10) with (5, 5, 10, 10) takes the lower left and
         * top, 0 and 0, and the higher right and bottom, 15 and 15, giving (0, 0, 15, 15).
         */
        public Rect union(Rect rect)
        {
            Rect result = new Rect();
            result.origin.x = (left() < rect.left() ? left() : rect.left());
            result.origin.y = (top() < rect.top() ? top() : rect.top());
            result.size.width = (right() > rect.right() ? right() : rect.right()) - result.left();
            result.size.height = (bottom() > rect.bottom() ? bottom() : rect.bottom()) - result.top();
            return result;
        }

        /**
         * Encodes the origin as left and top margins, the same form setFrame uses to place the
         * view in a FrameLayout parent.
         */
        public FrameLayout.LayoutParams toLayoutParams()
        {
            FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(width(), height());
            result.leftMargin = left();
            result.topMargin = top();
            return result;
        }

        /**
         * Width and height are copied as they are, so MATCH_PARENT or WRAP_CONTENT arrive as their
         * negative constants; the origin stays 0, 0 unless the params carry margins.
         */
        public static Rect fromLayoutParams(ViewGroup.LayoutParams params)
        {
            Rect result = new Rect(0, 0, params.width, params.height);
            if (params instanceof ViewGroup.MarginLayoutParams)
            {
                result.origin.x = ((ViewGroup.MarginLayoutParams)params).leftMargin;
                result.origin.y = ((ViewGroup.MarginLayoutParams)params).topMargin;
            }
            return result;
        }

        public Point origin;
        public Size size;
    }

    public interface ICustomViewListener
    {
        public void customViewDidUpdateBounds(CustomView sender);
    }

    /**
     * Returns null both when the view is detached and when the parent is not a ViewGroup, so the
     * callers below do nothing in either case.
     */
    private ViewGroup getParentView()
    {
        if (getParent() == null) return null;
        else if (!(getParent() instanceof ViewGroup)) return null;
        else return (ViewGroup)getParent();
    }

    public void removeFromSuperview()
    {
        ViewGroup parent = getParentView();
        if (parent != null) parent.removeView(this);
    }

    @Override
    public void bringToFront()
    {
        ViewGroup parent = getParentView();
        if (parent != null) parent.bringChildToFront(this);
    }

    /**
     * Brings every other child to the front in its current order, which leaves this view first in
     * drawing order. With children [A, this, B], A at index 0 goes to the front, giving [this, B,
     * A]; this is then found at 0, so backIndex becomes 1; B then goes to the front, giving [this,
     * A, B].
     */
    public void sendToBack()
    {
        ViewGroup parent = getParentView();
        if (parent != null)
        {
            int backIndex = 0;
            for (int index = 0; index < parent.getChildCount(); index++)
            {
                if (parent.getChildAt(backIndex) == this) backIndex++;
                else parent.bringChildToFront(parent.getChildAt(backIndex));
            }
        }
    }

    /**
     * Passes a null context and skips initialize, loadView and loadViewCompleted, so no layout
     * params are set on this path.
     */
    public CustomView()
    {
        super(null);
    }

    public CustomView(Context context)
    {
        this(context, (Object)null);
    }

    /**
     * Subclass overrides of the three hooks run inside this super constructor, before any subclass
     * field initializers, so state they need must be assigned in initialize; a field initializer
     * would run afterwards and overwrite it.
     */
    public CustomView(Context context, Object options)
    {
        super(context);

        initialize(options);

        loadView();

        loadViewCompleted();
    }

    /**
     * Does nothing here; load, show, hide and unload below only flip the loaded and visible flags,
     * and subclasses override them to add work.
     */
    public void dispose()
    {
    }

    public void load()
    {
        _isLoaded = true;
    }

    public void show()
    {
        _isVisible = true;
    }

    public void hide()
    {
        _isVisible = false;
    }

    public void unload()
    {
        _isLoaded = false;
    }

    protected void initialize(Object options)
    {
    }

    /**
     * Starts with zero-size FrameLayout params because setFrame casts getLayoutParams to that type
     * and writes into it; clipping keeps children drawn inside this view.
     */
    protected void loadView()
    {
        setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        setClipChildren(true);
    }

    protected void loadViewCompleted()
    {
    }

    /**
     * Empty hook that setFrame calls only when the size changes, just before the listener is told.
     */
    protected void customViewUpdateLayout()
    {
    }

    /**
     * Width is capped at maxWidth with AT_MOST while height is UNSPECIFIED, so the result is the
     * height the view needs when wrapped to that width.
     */
    protected Size customViewMeasureViewWithMaxWidth(View view, int maxWidth)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Treats an empty field and a null text as equal, so clearing an already empty field neither
     * calls setText nor returns true; it returns true only when the text was actually replaced.
     */
    protected boolean customViewSetTextToTextField(EditText textField, String text)
    {
        String oldText = textField.getText().toString();
        if (oldText != null && oldText.equals("")) oldText = null;
        if (text != null && text.equals("")) text = null;
        if (!TextUtils.equals(oldText, text))
        {
            textField.setText(text);
            return true;
        }
        else return false;
    }

    /**
     * Returns a copy so callers cannot change the stored frame; it is null until setFrame has run.
     */
    public Rect getFrame()
    {
        return (_frame != null ? new Rect(_frame) : null);
    }

    /**
     * Requires FrameLayout params on this view, which loadView sets. oldSize is read before
     * _bounds is replaced with a new Rect, so it keeps the previous size for the comparison below.
     * The first call, with no bounds yet, always counts as a size change.
     */
    public void setFrame(Rect value)
    {
        Size oldSize = null;
        if (_bounds != null) oldSize = _bounds.size;

        _frame = new Rect(value);

        _bounds = new Rect(0, 0, _frame.size.width, _frame.size.height);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.leftMargin = _frame.origin.x;
        params.topMargin = _frame.origin.y;
        params.width = _frame.size.width;
        params.height = value.size.height;
        setLayoutParams(params);
        // The minimum sizes make the view measure at least as large as its frame even if its
        // content would wrap smaller.
        setMinimumHeight(value.height());
        setMinimumWidth(value.width());

        // A move that keeps the size skips the hook and the listener: going from (0, 0, 100, 50)
        // to (30, 40, 100, 50) only updates the margins.
        if (oldSize == null || oldSize.width != _frame.width() || oldSize.height != value.height())
        {
            customViewUpdateLayout();

            if (_listener != null) _listener.customViewDidUpdateBounds(this);
        }
    }

    public Rect getBounds()
    {
        return (_bounds != null ? new Rect(_bounds) : null);
    }

    public Point getCenter()
    {
        // Frame (10, 20, 100, 50) gives center (60, 45).
        return (getFrame() == null ? null : new Point(getFrame().left() + getFrame().size.width / 2, getFrame().top() + getFrame().height() / 2));
    }

    /**
     * Needs a frame already set. Keeps the size and moves the origin so the center lands on value:
     * with a 100 by 50 frame, center (200, 200) gives origin (150, 175), and because the size is
     * unchanged, setFrame does not call the hook or the listener.
     */
    public void setCenter(Point value)
    {
        if (value == null) return;

        setFrame(new Rect(new CustomView.Point(value.x - getFrame().size.width / 2, value.y - getFrame().size.height / 2), getFrame().size));
    }

    public boolean getIsLoaded()
    {
        return _isLoaded;
    }

    public boolean getIsVisible()
    {
        return _isVisible;
    }

    public void setListener(ICustomViewListener listener)
    {
        _listener = listener;
    }

    /**
     * Builds a fresh list of the current children, so later adds or removals do not change it.
     */
    public ArrayList<View> getSubviews()
    {
        ArrayList<View> result = new ArrayList<>();
        for (int index = 0; index < getChildCount(); index++)
        {
            result.add(getChildAt(index));
        }
        return result;
    }

    private Rect _frame;
    private Rect _bounds;
    private boolean _isLoaded;
    private boolean _isVisible;

    /**
     * Protected so that subclasses can notify the same listener.
     */
    protected ICustomViewListener _listener;
};
