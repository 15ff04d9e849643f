/*
 * Adds a row of equal-width text tabs with a sliding indicator under the selected tab, plus an
 * optional user header, above the folder template's scroll view. Tabs are created through
 * baseTabsTemplateAddTabWithTitle. A tab click goes through buttonClicked, which leaves exactly
 * one tab selected, restyles the tabs, moves the indicator and then calls the
 * baseTabsTemplateTabSelected hook. baseTabsTemplateUpdateLayout sizes the tabs and the indicator
 * and stacks the header, tab bar and scroll view vertically; it runs on view load, after each
 * added tab, after base layout updates and when the header's bounds change. loadView has to run
 * before any tab is added, because it creates the bar that holds the tabs.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerBaseTabsTemplate extends ContainerFolderTemplate implements UserHeaderView.IUserHeaderViewListener {
    /**
     * Tabs in the order they were added; buttonClicked uses reference membership in this list to
     * tell tab clicks from other buttons.
     */
    private ArrayList<TextView> _baseTabsTabs;
    /**
     * Bounds taken at the last full layout, which loadViewCompleted compares against to skip a
     * redundant relayout.
     */
    private CustomView.Rect _boundsOld;
    private CustomView _baseTabsViewIndicatorTabSelected;
    protected CustomView _baseTabsViewBarTab;
    protected UserHeaderView _baseTabsViewUserHeader;

    public ContainerBaseTabsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object data) {
        super.initialize(data);

        _baseTabsTabs = new ArrayList<>();
    }

    // MARK: State

    protected void updateStateAnimated(boolean animated) {
        updateState();

        // Scans the bar's children and skips any that are not TextViews, such as the indicator;
        // the selected tab gets the medium font and the indicator is centred on it horizontally,
        // keeping its own y.
        for (int index = 0; index < _baseTabsViewBarTab.getChildCount(); index++) {
            if (_baseTabsViewBarTab.getChildAt(index) instanceof TextView) {
                TextView viewTab = (TextView) _baseTabsViewBarTab.getChildAt(index);
                viewTab.setTypeface(viewTab.isSelected() ? Styles.fontMedium() : Styles.fontDefault());

                CustomView.Rect rect = CustomView.Rect.fromLayoutParams(viewTab.getLayoutParams());
                if (viewTab.isSelected()) {
                    // The centre x is right minus half the width; for example, a tab at x 120 and
                    // 120 wide gives 240 - 60 = 180.
                    _baseTabsViewIndicatorTabSelected.setCenter(new CustomView.Point(rect.right() - (rect.width() / 2), _baseTabsViewIndicatorTabSelected.getCenter().y));
                }
            }
        }
    }

    // MARK: View

    @Override
    protected void buttonClicked(View sender) {
        super.buttonClicked(sender);

        if (_baseTabsTabs.contains(sender)) {
            TextView viewTab = (TextView) sender;
            // Clicking the already selected tab does nothing, so subclasses are not notified twice
            // for the same tab.
            if (viewTab.isSelected()) return;
            for (TextView item : _baseTabsTabs) item.setSelected(false);
            viewTab.setSelected(true);

            updateStateAnimated(true);

            baseTabsTemplateTabSelected(viewTab);
        }
    }

    protected void baseTabsTemplateUpdateLayout() {
        // With no tabs this returns before dividing by zero and leaves the header, bar and scroll
        // frames as they are.
        if (_baseTabsTabs.size() == 0) return;

        _boundsOld = getBounds();

        // This is integer division: a 360-wide bar with 3 tabs gives 120 each, and a 100-wide bar
        // with 3 tabs gives 33 each, leaving 1 pixel uncovered at the right.
        int widthTab = _baseTabsViewBarTab.getBounds().size.width / _baseTabsTabs.size();

        for (int index = 0; index < _baseTabsTabs.size(); index++) {
            TextView viewTab = _baseTabsTabs.get(index);
            viewTab.setLayoutParams(new CustomView.Rect(index * widthTab, 0, widthTab, _baseTabsViewBarTab.getBounds().size.height).toLayoutParams());
        }

        // The indicator width is the tab width minus (count - 1) default margins; with 3 tabs of
        // 120 and a margin of 8 that is 120 - 16 = 104. Its height is four separators, and the
        // next line pins it to the bar's bottom.
        CustomView.Rect rectIndicator = new CustomView.Rect(0, 0, (_baseTabsViewBarTab.getBounds().size.width / _baseTabsTabs.size()) - ((_baseTabsTabs.size() - 1) * Styles.marginDefault()), Styles.marginSeparator() * 4);
        rectIndicator.origin.y = _baseTabsViewBarTab.getBounds().size.height - rectIndicator.size.height;
        _baseTabsViewIndicatorTabSelected.setFrame(rectIndicator);

        if (_baseTabsViewUserHeader != null) {
            // The header spans the scroll view's width just under the navigation bar and keeps its
            // current height, or 0 before it has a frame.
            _baseTabsViewUserHeader.setFrame(new CustomView.Rect(0, _barNavigation.getFrame().bottom(), _viewScroll.getLayoutParams().width, _baseTabsViewUserHeader.getFrame() != null ? _baseTabsViewUserHeader.getFrame().height() : 0));
        }

        // Stacks the tab bar under the header, or under the navigation bar without one, then the
        // scroll view from the bar down to the top of _barTab.
        CustomView.Rect rectTab = _baseTabsViewBarTab.getFrame();
        rectTab.origin.y = (_baseTabsViewUserHeader != null ? _baseTabsViewUserHeader : _barNavigation).getFrame().bottom();
        _baseTabsViewBarTab.setFrame(rectTab);

        CustomView.Rect rectScroll = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        rectScroll.origin.y = _baseTabsViewBarTab.getFrame().bottom();
        rectScroll.size.height = _barTab.getFrame().top() - rectScroll.top();
        _viewScroll.setLayoutParams(rectScroll.toLayoutParams());

        // The indicator frame was just reset to x 0, so the selected tab's styling and indicator
        // position are applied again here.
        updateStateAnimated(false);
    }

    // MARK: Lifecycle

    @Override
    public void load() {
        super.load();

        if (_baseTabsViewUserHeader != null) {
            _baseTabsViewUserHeader.show();
            _baseTabsViewUserHeader.setListener(this);
        }

        if (_baseTabsTabs.size() > 0) {
            TextView viewTab = _baseTabsTabs.get(0);
            for (TextView item : _baseTabsTabs) {
                if (item.isSelected()) {
                    viewTab = item;
                    break;
                }
            }
            // The selected tab, or the first tab if none is selected, is unmarked first so that
            // buttonClicked's early return does not skip it; this re-applies the styling and fires
            // baseTabsTemplateTabSelected on every load.
            viewTab.setSelected(false);
            buttonClicked(viewTab);
        }
    }

    @Override
    public void unload() {
        super.unload();

        if (_baseTabsViewUserHeader != null) {
            _baseTabsViewUserHeader.hide();
            // The listener is attached only while loaded, so header selections between unload and
            // the next load do not reach this template.
            _baseTabsViewUserHeader.setListener(null);
        }
    }

    // MARK: View

    @Override
    protected void loadView() {
        super.loadView();

        // The header is created only when the hook allows it; otherwise the field stays null and
        // layout places the tab bar directly under the navigation bar.
        if (baseTabsTemplateUserHeaderIsVisible()) {
            addView(_baseTabsViewUserHeader = new UserHeaderView(getContainer().getUser(), getContext()));
        }

        addView(_baseTabsViewBarTab = new CustomView(getContext()));
        // The y set here is provisional, because baseTabsTemplateUpdateLayout moves the bar under
        // the header or the navigation bar.
        _baseTabsViewBarTab.setFrame(new CustomView.Rect(0, 0, _viewScroll.getLayoutParams().width, Styles.heightDefault1()));
        _baseTabsViewBarTab.setBackgroundColor(Styles.color2());

        _baseTabsViewIndicatorTabSelected = new CustomView(getContext());
        // The indicator is added as a child of the bar before any tab, so it moves with the bar,
        // and updateStateAnimated's TextView check skips it.
        _baseTabsViewBarTab.addView(_baseTabsViewIndicatorTabSelected);
        _baseTabsViewIndicatorTabSelected.setBackgroundColor(Styles.color1());

        baseTabsTemplateUpdateLayout();
    }

    @Override
    public void loadViewCompleted() {
        super.loadViewCompleted();

        if (!getBounds().isEqualToRect(_boundsOld)) {
            baseTabsTemplateUpdateLayout();
        }
    }

    protected TextView baseTabsTemplateAddTabWithTitle(String title) {
        TextView viewTab = new TextView(getContext());
        _baseTabsViewBarTab.addView(viewTab);
        _baseTabsTabs.add(viewTab);

        viewTab.setGravity(Gravity.CENTER);
        viewTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeSmall());
        viewTab.setTextColor(Styles.colorWhite());
        viewTab.setText(title);
        viewTab.setOnClickListener(this);

        // Each new tab triggers a relayout, so the bar width is divided again across all tabs.
        baseTabsTemplateUpdateLayout();

        return viewTab;
    }

    // MARK: Helpers

    @Override
    protected void baseTemplateUpdateLayout() {
        super.baseTemplateUpdateLayout();

        baseTabsTemplateUpdateLayout();
    }

    // MARK: IUserHeaderView

    @Override
    public void userHeaderViewSelected(UserHeaderView view) {
        baseTabsTemplateUserHeaderSelected();
    }

    // MARK: ICustomView

    @Override
    public void customViewDidUpdateBounds(CustomView view) {
        super.customViewDidUpdateBounds(view);

        // Only the header's bounds matter here, since its height decides where the tab bar and
        // scroll view start.
        if (view == _baseTabsViewUserHeader) {
            baseTabsTemplateUpdateLayout();
        }
    }

    // MARK: Interface

    protected void baseTabsTemplateTabSelected(TextView view) {
    }

    /**
     * Read once in loadView; subclasses return false to build the template without a user header.
     */
    protected boolean baseTabsTemplateUserHeaderIsVisible() {
        return true;
    }

    /**
     * Called from userHeaderViewSelected; the default does nothing.
     */
    protected void baseTabsTemplateUserHeaderSelected() {
    }
}
