/*
 * Lays out a folder's children in a vertical scroll view, creating child views only for rows near
 * the visible window and releasing them when they scroll out. _children holds the items to show,
 * and _childrenVisible runs parallel to it: null before a row is first placed, the attached View
 * while it exists, or a CustomView.Rect holding its frame once released.
 * folderTemplateUpdateLayout rebuilds both lists, and folderTemplateUpdateChildrenViews walks them
 * top-down to assign positions and size the content. folderTemplateUpdateChildrenVisibility then
 * loads, shows, hides or unloads the attached child templates. Scrolling reruns the walk, and a
 * "children" property change rebuilds everything.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerFolderTemplate extends ContainerBaseResourcesTemplate {

    protected boolean _isBarsVisible;

    protected ContainerFolder _folderContainer;
    protected ArrayList<Object> _children;
    /**
     * Holds as many entries as _children after each layout; entries are null, an attached View, or
     * a CustomView.Rect placeholder.
     */
    protected ArrayList<Object> _childrenVisible;

    public ContainerFolderTemplate(ContainerBase container, Context context) {
        super(container, context);
    }


    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        _folderContainer = (ContainerFolder)container;
        _childrenVisible = new ArrayList<>();
    }

    private boolean isFrameVisible(CustomView.Rect frame) {
        // The window is in content coordinates, starting at the scroll offset: with a 600 px
        // viewport scrolled to 1000, a row spanning 1700 to 1800 is not visible.
        CustomView.Rect windowRect = new CustomView.Rect(0, _viewScroll.getScrollY(), _viewScroll.getLayoutParams().width, _viewScroll.getLayoutParams().height);

        return windowRect.intersects(frame);
    }

    @Override
    public void load() {
        super.load();
        // The listener is attached before the first layout, because scrollChanged drives all later
        // view creation.
        _viewScroll.setListener(this);
        folderTemplateUpdateLayout();
        updateState();
    }

    @Override
    public void show() {
        super.show();
        folderTemplateUpdateChildrenVisibility();
    }


    @Override
    public void hide() {
        super.hide();
        // Bars are shown again through the overridable hook whenever this template is hidden.
        folderTemplateShowBarsAnimated(false);

        folderTemplateUpdateChildrenVisibility();
    }

    @Override
    public void unload() {
        super.unload();

        // Runs after super.unload so that, once getIsLoaded() reports false, attached child
        // templates are unloaded as well.
        folderTemplateUpdateChildrenVisibility();

        _viewScroll.setListener(null);
    }

    @Override
    protected void loadView() {
        super.loadView();
        folderTemplateHideBarsWhenScrolling();
        _isBarsVisible = true;
    }

    protected void folderTemplateUpdateLayout() {

        int offsetY = _viewScroll.getScrollY();
        for (Object child : _childrenVisible) {
            // Every attached view is released first, since the new child list may differ in order
            // and length.
            hideVisibleChild(child);
        }
        _childrenVisible.clear();

        _children = folderTemplateGetSortedChilren();
        if (_children != null) {
            for (int i = 0; i < _children.size(); i++) {
                _childrenVisible.add(null);
            }
        }

        // Temporarily enlarge the content so the previous scroll offset can be restored
        CustomView.Rect contentRect = _viewContent.getFrame();
        contentRect.size.height = 9999999;
        _viewContent.setFrame(contentRect);
        // The listener is detached around setScrollY so restoring the offset does not fire
        // scrollChanged and run a layout pass over half-built lists.
        _viewScroll.setListener(null);
        _viewScroll.setScrollY(offsetY);
        _viewScroll.setListener(this);

        // The pass below sets the real height, also when it stops early.
        contentRect.size.height = 0;
        _viewContent.setFrame(contentRect);

        folderTemplateUpdateChildrenViews();
    }


    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        // Children are null after setChildren(null); the layout then shows none.
        if (_folderContainer.getChildren() == null)
            return null;

        // Works on a copy so the container's own list is not modified.
        ArrayList<Object> children = new ArrayList<Object>(_folderContainer.getChildren());
        for (int i=0; i<children.size(); i++) {
            if (((ContainerBase)children.get(i)).getIsHidden()) {
                children.remove(i);
                // Stepping back keeps the index on the element that moved into the removed slot:
                // for [hidden, b], i goes to -1 and then 0, so b is still checked.
                i--;
            }
        }

        return children;
    }

    protected int folderTemplateMarginBeforeChild(Object container) {
        // The first child never gets a gap above it.
        if (container == _children.get(0))
            return 0;

        // Containers whose getMarginVertical() is 2 use the default margin between children; all
        // others use the separator margin.
        if (_folderContainer.getMarginVertical() == 2)
            return Styles.marginDefault();

        return Styles.marginSeparator();
    }

    protected int folderTemplateMarginAfterChild(Object container) {
        return 0;
    }

    protected void folderTemplateUpdateChildrenViews() {
        // With no children the content collapses to zero height and no views are created.
        if (_children == null) {
            CustomView.Rect contentRect = _viewContent.getFrame();
            contentRect.size.height = 0;
            _viewContent.setFrame(contentRect);
            return;
        }

        // Stays true until a child is found inside the window, so rows above the window are
        // released while the walk continues past them.
        boolean allChildrenHaveRect = true;
        int nextY = 0;

        int i=0;
        for (; i<_children.size(); i++) {
            Object child = _children.get(i);
            Object view = _childrenVisible.get(i);
            CustomView.Rect frame = null;

            // A placeholder that has scrolled back into view is dropped, so a fresh view is
            // created for that row.
            if (view instanceof CustomView.Rect) {
                frame = (CustomView.Rect) view;
                if (isFrameVisible(frame))
                    view = null;
            }
            if (view == null) {
                // Children that are already Views are attached directly; others get a preview
                // template chosen for their container.
                if (child instanceof View)
                    view = child;
                else
                    view = folderTemplateViewForChild(child);
            }
            if (view instanceof View) {
                // Only a newly created view is added to the content; a view already in the slot
                // stays where it is.
                if (_childrenVisible.get(i) != view) {
                    _childrenVisible.set(i, view);
                    _viewContent.addView((View) view);
                }

                if (view instanceof  CustomView)
                    frame = ((CustomView) view).getFrame();
                else  {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) view).getLayoutParams();
                    frame = new CustomView.Rect(params.leftMargin, params.topMargin, params.width, params.height);
                }

                // Zero-height rows get no gap. Otherwise the gap is the larger of the previous
                // child's after-margin and this child's before-margin: after 0 and before 8 give
                // 8.
                if (frame.height() > 0) {
                    int beforeY = (i == 0) ? 0 : folderTemplateMarginAfterChild(_children.get(i - 1));
                    int currentY = folderTemplateMarginBeforeChild(child);
                    if (currentY > beforeY)
                        beforeY = currentY;

                    nextY += beforeY;
                }

                // Rows are stacked: each top is the previous bottom plus the gap.
                frame.origin.y = nextY;

                if (view instanceof  CustomView)
                    ((CustomView) view).setFrame(frame);
                else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) view).getLayoutParams();
                    params.topMargin = frame.origin.y;
                }
            }
            // Placeholders keep their stored position and height, so released rows above the
            // window still advance nextY.
            nextY = frame.bottom();

            if (!isFrameVisible(frame)) {
                // Rows above the first visible one are turned into placeholders and the walk goes
                // on.
                if (allChildrenHaveRect) {
                    view = hideVisibleChild(view);
                    _childrenVisible.set(i, view);
                    continue;
                }
                // Past the visible area: release all following views
                for (int j=i; j<_childrenVisible.size(); j++) {
                    view = _childrenVisible.get(j);
                    if (view != null)
                        _childrenVisible.set(j, hideVisibleChild(view));
                    else
                        break;
                }
                break;
            }
            else {
                allChildrenHaveRect = false;
            }
        }

        // When the walk stopped before the last row, one more viewport of height is added so the
        // user can keep scrolling and trigger the next pass: a stop at bottom 900 with a 600 px
        // viewport gives 1500.
        if (i < _children.size()-1)
            nextY += _viewScroll.getLayoutParams().height;

        CustomView.Rect contentRect = _viewContent.getFrame();
        // During partial passes the content only grows; once the last row is reached its height is
        // set exactly, which also lets it shrink.
        if (contentRect.height() < nextY || (i >= _children.size()-1 && contentRect.height() != nextY)) {
            contentRect.size.height = nextY;
            _viewContent.setFrame(contentRect);
        }

        folderTemplateUpdateChildrenVisibility();
    }

    // Removes a child view and returns its frame as placeholder
    private Object hideVisibleChild(Object view) {
        // Placeholders are returned unchanged; an attached View becomes its frame, and any other
        // non-null value becomes null.
        if (view instanceof CustomView.Rect) {

        }
        else if (view instanceof View) {
            FrameLayout.LayoutParams params;
            CustomView.Rect frame;
            ((ViewGroup)((View)view).getParent()).removeView((View) view);
            if (view instanceof CustomView) {
                if (((CustomView)view).getIsVisible())
                    ((CustomView)view).hide();
                if (((CustomView)view).getIsLoaded())
                    ((CustomView)view).unload();

                // The frame is read before dispose, so the placeholder keeps the row's last
                // position and size.
                frame = ((CustomView)view).getFrame();
                ((CustomView)view).dispose();
            }
            else {
                params = (FrameLayout.LayoutParams) ((View)view).getLayoutParams();
                frame = new CustomView.Rect(params.leftMargin, params.topMargin, params.width, params.height);
            }
            view = frame;
        }
        else  if (view != null) {
            view = null;
        }

        return view;
    }

    protected void folderTemplateUpdateChildrenVisibility() {
        for (Object view : _childrenVisible) {
            if (view instanceof CustomView) {
                CustomView childTemplate = (CustomView) view;
                // A child counts as visible only while this template is loaded and shown and the
                // child overlaps the window. Scrolling away or hiding this template only hides
                // children; they are unloaded only once this template is unloaded.
                boolean isTemplateVisible = (getIsLoaded() && getIsVisible() && isFrameVisible(childTemplate.getFrame()));
                if (isTemplateVisible) {
                    if (!childTemplate.getIsLoaded())
                        childTemplate.load();
                    if (!childTemplate.getIsVisible()) {
                        childTemplate.show();
                        if (childTemplate instanceof CustomView) {
                            // Subviews that are CustomViews are shown together with the child.
                            for (View subview : childTemplate.getSubviews()) {
                                if (subview instanceof CustomView)
                                    ((CustomView) subview).show();
                            }
                        }
                    }
                }
                else {
                    if (childTemplate.getIsVisible())
                        childTemplate.hide();
                    if (!getIsLoaded() && childTemplate.getIsLoaded())
                        childTemplate.unload();
                }
            }
        }
    }
    protected Object folderTemplateViewForChild(Object container) {
        // Items that are not ContainerBase get no view.
        if (container instanceof ContainerBase)
            return ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase) container, getContext());

        return null;
    }

    /**
     * Empty hooks for subclasses; this class calls only the show hook, from hide.
     */
    protected void folderTemplateHideBarsAnimated(boolean animated) {

    }

    protected void folderTemplateShowBarsAnimated(boolean animated) {

    }


    protected boolean folderTemplateHideBarsWhenScrolling() {
        return false;
    }



    @Override
    public void scrollChanged(IObservableScrollView scrollView, int newXPos, int newYPos) {
        super.scrollChanged(scrollView, newXPos, newYPos);

        if (scrollView == _viewScroll) {

            // Every scroll reruns the placement walk, which creates views entering the window and
            // releases those leaving it.
            folderTemplateUpdateChildrenViews();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getSource() == _folderContainer && evt.getPropertyName().equals("children")) {
            // The whole list is rebuilt, then updateState runs as it does in load.
            folderTemplateUpdateLayout();
            updateState();
        }
    }
}
