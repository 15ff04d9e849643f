/*
 * Builds a tabbed dashboard on top of the tabs template. It can show a QR code tab, one tab per
 * container returned by the dashboard's tabs command, and sessions and contacts tabs when their
 * buttons exist. loadView creates the tabs, picks the starting tab and reserves a centered square
 * image view for the QR code. Each tab selection hides that image and shows it again only for the
 * QR tab; otherwise it rebuilds the scrolled list from folderTemplateGetSortedChilren, so the
 * selected tab button decides what the list shows. A SessionsHeader sits above the list only while
 * the sessions tab is selected, and it pushes the scroll view down by its own height.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.content.ContentContainer;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SessionsHeader;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class ContainerDashboardTemplate extends ContainerBaseTabsTemplate implements SessionsHeader.Listener {

    private ContainerDashboard _dashboardContainer;
    private ImageView _viewEdit;
    private CustomButton _buttonArchievements;

    private TextView _buttonTabSessions;
    private TextView _buttonTabQRCode;
    private TextView _buttonTabContacts;
    /**
     * One button per entry of getTabs(), in the same order, so an index here is also an index into
     * getTabs().
     */
    private List<TextView> _buttonsTabsOther;

    /**
     * Side length in pixels of the square QR image; set in loadView and passed to the QR command
     * in load.
     */
    private int _sizeImage;
    private ImageView _viewImageQRCode;

    /**
     * Non-null only while the sessions tab is selected and the session list is not empty; while it
     * is attached, its height is taken off the scroll view's frame.
     */
    private SessionsHeader _viewSessionsHeader;

    public ContainerDashboardTemplate(ContainerBase container, Context context) {
        super(container, context);
    }


    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        // The container handed to this template must be a ContainerDashboard, or this cast throws
        // ClassCastException.
        _dashboardContainer = (ContainerDashboard)container;
    }

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);
        if (view == _buttonArchievements) {
            // The button exists only if canExecute(null) was true when the navigation bar was
            // loaded.
            _dashboardContainer.getCommandArchievements().execute(null);
        }
    }

    @Override
    protected void baseTabsTemplateUserHeaderSelected() {
        // Opens the profile only when the select command accepts ContainerProfile.class; otherwise
        // tapping the user header does nothing here.
        if (_dashboardContainer.getCommandSelect().canExecute(ContainerProfile.class)) {
            _dashboardContainer.getCommandSelect().execute(ContainerProfile.class);
        }
    }

    private void showQRCode() {
        // Until the container supplies a bitmap the image view stays GONE from the last tab
        // selection; a later "qrcode" property change calls this again.
        if (_dashboardContainer.getImageQRCode() == null)
            return;

        _viewImageQRCode.setVisibility(VISIBLE);
        _viewImageQRCode.setImageBitmap(_dashboardContainer.getImageQRCode());
    }

    @Override
    protected void baseTabsTemplateUpdateLayout() {
        super.baseTabsTemplateUpdateLayout();

        if (_viewEdit != null) {
            BitmapDrawable drawableImage = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_edit);
            _viewEdit.setImageDrawable(drawableImage);
            // Places the icon at its intrinsic size, one default margin in from the header's right
            // edge and centered vertically: a 720x160 header, a 48x48 icon and a 16 px margin give
            // x 656, y 56.
            _viewEdit.setLayoutParams(new CustomView.Rect(_baseTabsViewUserHeader.getBounds().size.width-drawableImage.getIntrinsicWidth()-Styles.marginDefault(), (_baseTabsViewUserHeader.getBounds().size.height-drawableImage.getIntrinsicHeight())/2, drawableImage.getIntrinsicWidth(), drawableImage.getIntrinsicHeight()).toLayoutParams());
        }

    }

    @Override
    public void load() {
        super.load();
        if (_dashboardContainer.getCommandQRCode() != null && _dashboardContainer.getCommandQRCode().canExecute(null)) {
            // Requests the bitmap at _sizeImage, the size the image view was laid out with in
            // loadView.
            _dashboardContainer.getCommandQRCode().execute(_sizeImage);
        }
    }

    @Override
    protected void loadView() {
        super.loadView();
        _viewEdit = new ImageView(getContext());
        _baseTabsViewUserHeader.addView(_viewEdit);

        // Keep the header content clear of the edit icon on the right
        BitmapDrawable drawableImage = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_edit);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(100, 100);
        // Only the right margin is set: the icon width plus one default margin, the same gap used
        // when placing the icon.
        params.setMargins(0, 0, drawableImage.getIntrinsicWidth()+Styles.marginDefault(), 0);
        _baseTabsViewUserHeader.setInsets(params);

        TextView selected = null;

        // The QR image starts at half the template's width and is clamped to the content height
        // further down.
        _sizeImage = getBounds().size.width/2;

        if (_dashboardContainer.getCommandQRCode() != null && _dashboardContainer.getCommandQRCode().canExecute(null)) {
            _buttonTabQRCode = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleQRCode));
        }

        if (_dashboardContainer.getCommandTabs() != null && _dashboardContainer.getCommandTabs().canExecute(null)) {
            // getTabs() is read right after execute returns; tab buttons are created only from
            // what it holds at that moment.
            _dashboardContainer.getCommandTabs().execute(null);
            if (_dashboardContainer.getTabs() != null) {
                _buttonsTabsOther = new ArrayList<>();
                for (ContainerBase tab : _dashboardContainer.getTabs()) {
                    _buttonsTabsOther.add(baseTabsTemplateAddTabWithTitle(tab.getTitle()));
                }
            }
        }

        // Default, or a start tab whose button does not exist, leaves selected null; the fallback
        // chain below then picks one, and with no tab buttons at all nothing is selected.
        switch (_dashboardContainer.getTabVisibleAtStart()) {
            case Agenda:
                selected = _buttonTabSessions;
                break;
            case Contacts:
                selected = _buttonTabContacts;
                break;
            case QRCode:
                selected = _buttonTabQRCode;
                break;
            case Tabs:
                if (_buttonsTabsOther != null && _buttonsTabsOther.size() > 0)
                    selected = _buttonsTabsOther.get(0);
                break;
            case Default:
                break;
        }

        // Fall back to the first available tab
        if (selected == null)
            selected = _buttonTabQRCode;
        if (selected == null)
            selected = _buttonTabSessions;
        if (selected == null)
            selected = _buttonTabContacts;
        if (selected == null && _buttonsTabsOther != null && _buttonsTabsOther.size() > 0)
            selected = _buttonsTabsOther.get(0);
        if (selected != null)
            selected.setSelected(true);

        CustomView.Rect contentRect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        // Clamp example: a 720 px wide template gives 360; if the content area were only 300 high
        // and marginDefault were 16, the image becomes 300 - 32 = 268.
        if (_sizeImage > contentRect.size.height)
            _sizeImage = contentRect.size.height - Styles.marginDefault()*2;

        _viewImageQRCode = new ImageView(getContext());
        addView(_viewImageQRCode);
        // Centers the square inside the content rect: a 720x900 rect at y 100 with size 360 puts
        // it at x 180, y 370.
        _viewImageQRCode.setLayoutParams(new CustomView.Rect(contentRect.origin.x+(contentRect.size.width-_sizeImage)/2, contentRect.origin.y+(contentRect.size.height-_sizeImage)/2, _sizeImage, _sizeImage).toLayoutParams());
        _viewImageQRCode.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void updateSessionHeaderFrames() {
        // Without a header the scroll frame is left untouched.
        if (_viewSessionsHeader == null)
            return;

        CustomView.Rect contentRect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        // The header spans the full template width at the top of the current content rect and
        // keeps its own height.
        _viewSessionsHeader.setFrame(new CustomView.Rect(0, contentRect.top(), getBounds().width(), _viewSessionsHeader.getFrame().height()));
        contentRect.origin.y += _viewSessionsHeader.getFrame().height();
        contentRect.size.height -= _viewSessionsHeader.getFrame().height();
        // Example: a content rect at y 100 with height 900 and a 60 px header becomes y 160 with
        // height 840, so list rows start below the header.
        _viewScroll.setLayoutParams(contentRect.toLayoutParams());
    }

    @Override
    protected void baseTemplateUpdateLayout() {
        super.baseTemplateUpdateLayout();
        // Runs after super, so the header is placed against the scroll view's layout params as the
        // base layout left them.
        updateSessionHeaderFrames();
    }

    @Override
    protected void baseTabsTemplateTabSelected(TextView button) {
        super.baseTabsTemplateTabSelected(button);
        // The QR image is hidden on every tab change and shown again only when the QR tab is the
        // one selected.
        _viewImageQRCode.setVisibility(GONE);
        if (button == _buttonTabQRCode) {
            showQRCode();
        }
        else {
            // Other tabs restart at the top; updateStateAnimated is posted to the scroll view's
            // message queue, so it runs later than the scroll reset.
            _viewScroll.setScrollY(0);
            _viewScroll.post(new Runnable() {
                @Override
                public void run() {
                    updateStateAnimated(true);
                }
            });
        }
        // Rebuilds the list for the new tab, which also adds or removes the sessions header.
        folderTemplateUpdateLayout();
    }

    @Override
    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();
        if (_dashboardContainer.getCommandArchievements() != null && _dashboardContainer.getCommandArchievements().canExecute(null)) {
            _buttonArchievements = baseViewCreateButtonWithImage(R.drawable.button_badges);
            _barNavigation.addView(_buttonArchievements);
            // Centers the button vertically and keeps its right edge one default margin from the
            // bar's right edge.
            _buttonArchievements.setCenter(new CustomView.Point(_barNavigation.getBounds().size.width - _buttonArchievements.getFrame().size.width / 2 - Styles.marginDefault(), _barNavigation.getBounds().size.height / 2));
        }
    }

    @Override
    protected void folderTemplateUpdateLayout() {
        // The header is torn down when the sessions tab is no longer selected, or when
        // getSessions() now returns a different list object than the one stored in its tag
        // (compared by identity, not contents).
        if (_viewSessionsHeader != null && _buttonTabSessions != null && (!_buttonTabSessions.isSelected() || _viewSessionsHeader.getTag() != _dashboardContainer.getSessions())) {
            CustomView.Rect contentRect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
            // Reverses the shift from updateSessionHeaderFrames: the scroll view moves back up and
            // grows by the header height.
            contentRect.origin.y -= _viewSessionsHeader.getFrame().height();
            contentRect.size.height += _viewSessionsHeader.getFrame().height();
            _viewScroll.setLayoutParams(contentRect.toLayoutParams());

            _viewSessionsHeader.removeFromSuperview();
            // Clearing the listener stops the discarded header from triggering relayouts through
            // sessionHeaderVisibleSessionsChanged.
            _viewSessionsHeader.setHeaderListener(null);
            _viewSessionsHeader = null;
        }
        // A header is built only for a non-empty session list; with no sessions the list shows
        // nothing.
        if (_buttonTabSessions != null && _buttonTabSessions.isSelected() && _viewSessionsHeader == null && _dashboardContainer.getSessions() != null && _dashboardContainer.getSessions().size() > 0) {
            _viewSessionsHeader = new SessionsHeader(_dashboardContainer.getSessions(), getContext());
            // Insert the header just below the tab bar
            for (int i=0; i< getChildCount(); i++) {
                if (getChildAt(i) == _baseTabsViewBarTab) {
                    // Adding at the tab bar's index puts the header before the tab bar in child
                    // order.
                    addView(_viewSessionsHeader, i);
                    break;
                }
            }
            _viewSessionsHeader.setHeaderListener(this);
            // The tag records which sessions list this header was built from, for the identity
            // check above.
            _viewSessionsHeader.setTag(_dashboardContainer.getSessions());

            updateSessionHeaderFrames();
        }

        // The base layout runs last so folderTemplateGetSortedChilren can read the visible
        // sessions from the new header.
        super.folderTemplateUpdateLayout();
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<?> subcontainers = null;
        if (_buttonTabSessions != null && _buttonTabSessions.isSelected()) {
            // Sessions come from the header's visible subset, not the full list; without a header
            // the sessions tab shows nothing.
            if (_viewSessionsHeader != null)
                subcontainers = _viewSessionsHeader.getSessionsVisible();
        }
        else  if (_buttonTabContacts != null && _buttonTabContacts.isSelected()) {
            subcontainers = new ArrayList<ContainerBase>();
            if (_dashboardContainer.getContacts() != null) {
                ((ArrayList<ContainerBase>) subcontainers).addAll(_dashboardContainer.getContacts());
            }
        }
        else if (_buttonsTabsOther != null){
            for (int i=0; i< _buttonsTabsOther.size(); i++) {
                if (_buttonsTabsOther.get(i).isSelected()) {
                    subcontainers = new ArrayList<ContainerBase>();
                    // Relies on _buttonsTabsOther and getTabs() having the same order and length,
                    // as built in loadView; each child is cast to ContainerBase.
                    ContainerBase tab = _dashboardContainer.getTabs().get(i);
                    if (tab.getChildren() != null) {
                        for (ContentContainer child : tab.getChildren())
                            ((ArrayList<ContainerBase>)subcontainers).add((ContainerBase) child);
                    }
                }
            }
        }

        // An empty result becomes null, which the folder layout treats as having no children: it
        // sets the content height to zero.
        if (subcontainers != null && subcontainers.size() > 0) {
            ArrayList<Object> children = new ArrayList<Object>();
            children.addAll(subcontainers);
            return children;
        }
        return null;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object container) {
        if (_buttonTabSessions != null && _buttonTabSessions.isSelected()) {
            // Session rows are laid out back to back with no gap on either side.
            return 0;
        }

        return super.folderTemplateMarginBeforeChild(container);
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        if (_buttonTabSessions != null && _buttonTabSessions.isSelected()) {
            return 0;
        }

        // Other tabs leave one default margin after each child; the folder layout uses the larger
        // of this and the next child's before-margin.
        return Styles.marginDefault();
    }


    @Override
    protected String baseTemplateGetNavigtionTitle() {
        return getContext().getResources().getString(R.string.DashboardNavigationTitle);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Only events from this dashboard container are handled, and each only while its tab is
        // selected; other tabs pick up the change when next selected.
        if (evt.getSource() == _dashboardContainer) {
            if (evt.getPropertyName().equals("sessions") && _buttonTabSessions != null && _buttonTabSessions.isSelected()) {
                folderTemplateUpdateLayout();
            }
            else  if (evt.getPropertyName().equals("qrcode") && _buttonTabQRCode != null && _buttonTabQRCode.isSelected()) {
                showQRCode();
            }
            else  if (evt.getPropertyName().equals("contacts") && _buttonTabContacts != null && _buttonTabContacts.isSelected()) {
                folderTemplateUpdateLayout();
            }
            else  if (evt.getPropertyName().equals("tabs") ) {
            }
        }
    }

    @Override
    public void sessionHeaderVisibleSessionsChanged(SessionsHeader header) {
        // The visible sessions changed, so the list is rebuilt from the top.
        _viewScroll.setScrollY(0);
        folderTemplateUpdateLayout();
    }
}
