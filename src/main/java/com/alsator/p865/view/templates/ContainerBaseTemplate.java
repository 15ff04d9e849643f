/*
 * Builds a screen for one ContainerBase: a top navigation bar, an optional bottom tab bar, a
 * scroll view holding a content view, and an optional social bar inside that content. Clicks on
 * these views reach buttonClicked, which runs the matching container command; a tab whose child
 * has sub-children opens an animated overlay menu instead. loadView creates the bars first,
 * because the scroll view's frame is worked out from them. load then lays out the navigation bar,
 * builds the tab buttons and registers for container property changes, which unload removes again.
 * Each later change to navigation, title, loading, social counts or unread counts triggers a
 * rebuild or a state refresh. The class also tracks the focused text field and the soft keyboard,
 * and shrinks or grows the scroll view when the keyboard shows or hides.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.BaseView;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.FrameAnimation;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.controls.IObservableScrollViewListener;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serves as the base view for container screens. The collection, stack, scroll and text-watcher
 * callbacks are empty in this class, so only property changes, command changes, focus and
 * content-bounds changes have any effect here.
 */
public class ContainerBaseTemplate extends BaseView implements PropertyChangeListener, ICommand.ICommandListener, ObservableCollection.IObservableCollectionListener<Object>, IObservableScrollViewListener, ObservableStack.IObservableStackListener<ContainerBase>, View.OnFocusChangeListener, TextWatcher, CustomView.ICustomViewListener
{
	/**
	 * The model this view shows. Every command, count and title below is read from it, so it must
	 * be set before any other method runs.
	 */
	protected ContainerBase _container;

	protected CustomView _barSocial;
	protected CustomView _barNavigation;
	protected TextView _barNavigationLabelTitle;
	protected EditText _barNavigationTextFieldSearch;
	protected CustomButton _barNavigationButtonBack, _barNavigationButtonShare, _barNavigationButtonNotifications;
	protected BadgeView _barNavigationButtonNotificationsBadge;
	protected CustomView _barTab;
	protected CustomView _barTabMenu;
	protected BadgeView _barTabButtonInboxBadge;
	/**
	 * The order of _barTabButtons matches the navigation children, so a button's index in this
	 * list is the index of its child. Menu buttons, by contrast, carry their child index in their
	 * view tag.
	 */
	protected List<CustomView> _barTabButtons, _barTabMenuButtons;
	protected SocialButton _barSocialButtonLike, _barSocialButtonComment, _barSocialButtonReply, _barSocialButtonShare;
	/**
	 * The tab button that opened the overlay menu. It is the anchor for the menu buttons'
	 * horizontal position and the target of the 45 degree rotation; menuHideAnimated and
	 * updateNavigation clear it.
	 */
	protected View _barTabMenuSource;
	protected TextView _barTabMenuLabelTitle;

	protected ObservableScrollView _viewScroll;
	protected CustomView _viewContent;
	/**
	 * Set by onFocusChange while a CustomTextField has focus. A non-null value tells buttonClicked
	 * and hide that there is a keyboard to dismiss.
	 */
	protected CustomTextField _textFieldCurrent;
	/**
	 * Guards the keyboard callbacks so that the scroll view is shrunk once per show and grown once
	 * per hide, even if a callback repeats.
	 */
	private boolean _isKeyboardVisible;

	/**
	 * Passes the container on to BaseView, which hands it back through initialize.
	 */
	public ContainerBaseTemplate(ContainerBase container, Context context)
	{
		super(context, container);
	}
	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);

		// The cast throws if the object handed in is not a ContainerBase.
		_container = (ContainerBase)container;

		_barTabButtons = new ArrayList();
		_barTabMenuButtons = new ArrayList();

		// The load command runs once, at initialization, and only if it exists and accepts a null
		// parameter. Its counterpart is the unload command in dispose.
		if (_container.getCommandLoad() != null && _container.getCommandLoad().canExecute(null))
			_container.getCommandLoad().execute(null);
	}
	@Override
	public void dispose()
	{
		// The unload command runs before super.dispose(), so the container and its commands are
		// still in use at that point.
		if (_container.getCommandUnload() != null && _container.getCommandUnload().canExecute(null))
			_container.getCommandUnload().execute(null);

		super.dispose();
	}
	@Override
	protected void updateState()
	{
		super.updateState();

		// Each social button is null when its command could not execute at load time, so each
		// block first checks for it.
		if (_barSocialButtonLike != null)
		{
			String title;
			// Picks a localized title by count. With 0 it uses the zero string, with 1 the
			// singular string, and with 5 it passes 5 into the plural format string.
			if (_container.getLikesCount() == 0)
				title = getContext().getString(R.string.SocialLikeZero);
			else if (_container.getLikesCount() == 1)
				title = getContext().getString(R.string.SocialLikeSingular);
			else
				title = String.format(getContext().getString(R.string.SocialLikesPlural), _container.getLikesCount());
			_barSocialButtonLike.setTitle(title);

			// The like button's active state follows the liked flag, while the comment and share
			// buttons become active as soon as their count is above zero.
			_barSocialButtonLike.setIsActive(_container.getLikesIsLiked());
		}
		if (_barSocialButtonComment != null)
		{
			String title;
			if (_container.getCommentsCount() == 0)
				title = getContext().getString(R.string.SocialCommentZero);
			else if (_container.getCommentsCount() == 1)
				title = getContext().getString(R.string.SocialCommentSingular);
			else
				title = String.format(getContext().getString(R.string.SocialCommentPlural), _container.getCommentsCount());

			_barSocialButtonComment.setTitle(title);

			_barSocialButtonComment.setIsActive(_container.getCommentsCount() > 0);
		}
		if (_barSocialButtonShare != null)
		{
			String title;
			if (_container.getSharesCount() == 0)
				title = getContext().getString(R.string.SocialShareZero);
			else if (_container.getSharesCount() == 1)
				title = getContext().getString(R.string.SocialShareSingular);
			else
				title = String.format(getContext().getString(R.string.SocialSharePlural), _container.getSharesCount());

			_barSocialButtonShare.setTitle(title);

			_barSocialButtonShare.setIsActive(_container.getSharesCount() > 0);
		}

		if (_barTab != null)
		{
			// Only TabButton children are refreshed here; separators, badges and menu-opening
			// buttons in the tab bar are skipped.
			for (int index = 0; index < _barTab.getChildCount(); index++)
			{
				View view = _barTab.getChildAt(index);
				if (view instanceof TabButton)
					((TabButton)view).updateState();
			}
		}

		if (_barNavigationButtonNotificationsBadge != null)
			_barNavigationButtonNotificationsBadge.setCount(_container.getNotificationsUnread());
		
		// The navigation share button shows its busy indicator for as long as the container
		// reports that it is loading.
		if (_barNavigationButtonShare != null)
			_barNavigationButtonShare.setIsBusy(_container.getIsLoading());

		if (_barTabButtonInboxBadge != null)
			_barTabButtonInboxBadge.setCount(_container.getMessagesUnread());
	}

	@Override
	protected void buttonClicked(View view)
	{
		super.buttonClicked(view);
		
		// Keyboard
		if (_textFieldCurrent != null)
		{
			baseTemplateKeyboardHide();
		}
		
		// Forward clicks on link labels to clickable parents
		if (view instanceof TextView)
		{
			TextView textView = (TextView)view;
			// A label that has a movement method (such as the HTML labels below) but no text
			// selection was tapped outside a link. The click is re-dispatched to every clickable
			// ancestor up to the root, not only to the nearest one.
			if (textView.getMovementMethod() != null && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1)
			{
				View parent = view;
				while (parent != null && parent.getParent() instanceof View)
				{
					parent = (View)parent.getParent();
					if (parent.isClickable())
						buttonClicked(parent);
				}
			}
		}

		// Navigation Bar
		if (view == _barNavigationButtonBack)
			_container.getCommandBack().execute(null);
		else if (view == _barNavigationButtonNotifications)
			executeCommand(_container.getCommandNotifications(), null);

		// This starts a new if chain, so a click on the back or notifications button is still
		// checked against the title, tab, menu and social buttons below.
		if (view == _barNavigationButtonShare)
			_container.getCommandShare().execute(null);
		else if (view == _barNavigationLabelTitle)
			_container.getCommandHome().execute(null);

		// Tab Bar
		else if (_barTabButtons.contains(view))
		{
			// The index in _barTabButtons is also the index into the navigation children, because
			// updateNavigation adds the buttons in the same order.
			int tag = _barTabButtons.indexOf(view);
			if (view instanceof TabButton)
			{
				ContainerBase container = (ContainerBase)_container.getNavigation().getChildren().get(tag);
				if (_container.getCommandSelect() != null && _container.getCommandSelect().canExecute(container))
					_container.getCommandSelect().execute(container);
			}
			else
			{
				// Buttons that are not a TabButton belong to children that have sub-children; they
				// open a menu instead of selecting. A tap while a menu is open closes it, so the
				// source stays the button that opened it.
				if (_barTabMenu == null)
					_barTabMenuSource = view;
				menuToggle();
			}
		}

		// Tab Menu
		else if (_barTabMenuButtons.contains(view))
		{
			// Each guard returns early, which also skips the menu-hiding step at the end of this
			// method.
			if (_barTabMenuSource == null)
				return;
			if (_container.getNavigation() == null || _container.getNavigation().getChildren() == null)
				return;

			int parentTag = _barTabButtons.indexOf(_barTabMenuSource);
			if (parentTag == -1)
				return;

			ContainerBase parent = (ContainerBase)_container.getNavigation().getChildren().get(parentTag);
			if (parent.getChildren() == null || parent.getChildren().size() == 0)
				return;

			// The tag is the child's index in the parent's children list, as set in menuShow. The
			// cast unboxes the Integer stored by setTag.
			int tag = (int)view.getTag();
			if (tag >= parent.getChildren().size())
				return;
			ContainerBase container = (ContainerBase)parent.getChildren().get(tag);

			if (_container.getCommandSelect() != null && _container.getCommandSelect().canExecute(container))
				_container.getCommandSelect().execute(container);
		}

		// Social
		else if (view == _barSocialButtonLike)
			_container.getCommandLike().execute(null);
		else if (view == _barSocialButtonComment)
			_container.getCommandComment().execute(null);
		else if (view == _barSocialButtonReply)
			_container.getCommandReply().execute(null);
		else if (view == _barSocialButtonShare)
			_container.getCommandShare().execute(null);

		// Menu
		if (!_barTabButtons.contains(view) || view instanceof TabButton)
		{
			menuHideAnimated(true);
		}
	}

	/**
	 * Runs a command only when it is non-null and canExecute accepts the parameter; otherwise it
	 * does nothing.
	 */
	protected void executeCommand(ICommand command, Object parameter)
	{
		if (command == null)
			return;
		if (!command.canExecute(parameter))
			return;

		command.execute(parameter);
	}

	/**
	 * Opens the menu when none exists and closes it otherwise. The source must already be set in
	 * _barTabMenuSource.
	 */
	private void menuToggle()
	{
		if (_barTabMenu == null)
			menuShow();
		else
			menuHideAnimated(true);
	}
	/**
	 * Validates that the source button maps to a navigation child that has sub-children, then
	 * builds a dimmed full-size overlay with one button per selectable sub-child. It hides the
	 * items, rotates the source button and starts the staged entry animation.
	 */
	private void menuShow()
	{
		// Has Source?
		View source = _barTabMenuSource;
		if (source == null)
			return;

		// Has Container?
		int tag = _barTabButtons.indexOf(source);
		if (tag == -1)
			return;
		if (_container.getNavigation() == null || _container.getNavigation().getChildren() == null)
			return;
		if (tag >= _container.getNavigation().getChildren().size())
			return;
		ContainerBase container = (ContainerBase)_container.getNavigation().getChildren().get(tag);
		if (container.getChildren() == null || container.getChildren().size() == 0)
			return;

		// Create Menu
		_barTabMenu = new CustomView(getContext());
		// Inserting at the tab bar's index places the overlay just below the tab bar in drawing
		// order, so the tab bar and its source button stay visible above the dimmed background.
		addView(_barTabMenu, indexOfChild(_barTab));
		_barTabMenu.setFrame(getBounds());

		// Create Buttons
		for (int index = 0; index < container.getChildren().size(); index++)
		{
			ContainerBase child = (ContainerBase)container.getChildren().get(index);
			// Children that the select command rejects get no button, but the tag keeps the
			// original index. For example, if child 0 is rejected, the single button for child 1
			// has tag 1.
			if (_container.getCommandSelect() == null || !_container.getCommandSelect().canExecute(child))
				continue;

			CustomView button = baseTemplateLoadBarTabMenuButtonWithTitle(child.getTitle(), child.getFilePathIcon());
			_barTabMenuButtons.add(button);

			button.setTag(index);
		}

		// Has Buttons?
		if (_barTabMenuButtons.size() == 0)
		{
			// When no child can be selected, the empty overlay is removed again and no animation
			// runs.
			_barTabMenu.removeFromSuperview();
			_barTabMenu = null;
			return;
		}

		// Disable
		setEnabled(false);

		// Prepare
		_barTabMenuLabelTitle = new TextView(getContext());
		_barTabMenu.addView(_barTabMenuLabelTitle);
		{
			_barTabMenuLabelTitle.setTypeface(Styles.fontName1());
			_barTabMenuLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize1());
			_barTabMenuLabelTitle.setGravity(Gravity.CENTER);
			_barTabMenuLabelTitle.setTextColor(Styles.colorWhite());
			_barTabMenuLabelTitle.setText(container.getTitle());

			// Size and Position
			int width = _barTabMenu.getBounds().width();
			int height = customViewMeasureViewWithMaxWidth(_barTabMenuLabelTitle, width).height;
			// The buttons stack upward, so the last one added is the topmost. The title sits three
			// default margins above that button's top.
			CustomView.Rect frame = new CustomView.Rect(0, _barTabMenuButtons.get(_barTabMenuButtons.size() - 1).getFrame().top() - height - Styles.marginDefault() * 3, width, height);
			_barTabMenuLabelTitle.setLayoutParams(frame.toLayoutParams());
		}
		// Every item starts fully transparent; the animations fade them in.
		_barTabMenuLabelTitle.setAlpha(0);
		for (CustomView button : _barTabMenuButtons)
			button.setAlpha(0);

		// Rotate Source Button
		RotateAnimation rotateAnimation = new RotateAnimation(0, 45, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(true);
		_barTabMenuSource.startAnimation(rotateAnimation);

		// Dim Background
		_barTabMenu.setBackgroundColor(Color.BLACK);
		// An alpha of 178 out of 255 gives the black background roughly 70 percent opacity.
		_barTabMenu.getBackground().setAlpha(178);

		// Animate Items
		menuShowAnimateStep1();
	}
	/**
	 * Moves each button down to the bottom of the overlay and animates it back up to its laid-out
	 * position, while fading it in. Each button starts 100 ms after the previous one (button 2
	 * starts at 200 ms), and the end of the last button's movement starts step 2.
	 */
	private void menuShowAnimateStep1()
	{
		for (int index = 0; index < _barTabMenuButtons.size(); index++)
		{
			CustomView button = _barTabMenuButtons.get(index);

			CustomView.Rect frameTarget = button.getFrame();

			// This is the distance between the laid-out top and the bottom resting position. For
			// an overlay 1000 high, a button 50 high and a target top of 700, the distance is 250;
			// the frame moves to top 950 and the animation offsets it up by 250, back to 700.
			int buttonContentHeight = _barTabMenu.getBounds().height() - button.getFrame().height() - frameTarget.top();
			frameTarget.top(_barTabMenu.getBounds().height() - button.getFrame().height());
			button.setFrame(frameTarget);

			AnimationSet ani = new AnimationSet(false);
			ani.setFillEnabled(true);
			{
				FrameAnimation animation = new FrameAnimation(button, frameTarget.offset(0, -buttonContentHeight));
				ani.addAnimation(animation);
				animation.setDuration(1000);
				animation.setStartOffset(index * 100);
				animation.setInterpolator(new OvershootInterpolator(0.8F));
				if (index == _barTabMenuButtons.size() - 1)
					animation.setAnimationListener(new SimplifiedAnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							menuShowAnimateStep2();
						}
					});
			}
			{
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				ani.addAnimation(animation);
				animation.setDuration(1000);
				animation.setStartOffset(0);
				animation.setFillAfter(true);
			}

			button.startAnimation(ani);
			// The real alpha becomes 1 here, because the alpha animation already controls what is
			// visible. Without this line the button would stay invisible once the animation ends.
			button.setAlpha(1);
		}
	}
	/**
	 * Fades the menu title in over 200 ms and re-enables input when the fade completes, which ends
	 * the entry sequence begun in menuShow.
	 */
	private void menuShowAnimateStep2()
	{
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setAnimationListener(new SimplifiedAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Enable
				setEnabled(true);
			}
		});
		_barTabMenuLabelTitle.startAnimation(animation);
		_barTabMenuLabelTitle.setAlpha(1);
	}
	/**
	 * Clears all menu state at once, so a second call returns early and a new menu can be opened
	 * right away. Local copies keep the overlay and source alive for the animation callbacks.
	 * Passing false sets both durations to 0.
	 */
	private void menuHideAnimated(boolean animated)
	{
		// Does menu exist?
		if (_barTabMenu == null)
			return;
		final CustomView view = _barTabMenu;
		final View source = _barTabMenuSource;
		_barTabMenu = null;
		_barTabMenuSource = null;
		_barTabMenuButtons.clear();

		// Disable
		setEnabled(false);

		// Rotate Source Button Back
		RotateAnimation rotateAnimation = new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(animated ? 300 : 0);
		rotateAnimation.setFillAfter(true);
		source.startAnimation(rotateAnimation);

		// Undim Background
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(!animated ? 0 : 300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new SimplifiedAnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Remove Menu
				view.removeFromSuperview();

				// Enable
				setEnabled(true);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Places the social bar directly below the content's current height and grows the content
	 * frame to include it. The content view itself is the bar's parent.
	 */
	protected void baseTemplateUpdateLayout()
	{
		// Does Content exist?
		if (_viewContent == null)
			return;

		// Social Bar
		int heightContent = _viewContent.getFrame().bottom();
		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE)
		{
			CustomView.Rect frameBarSocial = _barSocial.getFrame();
			// The bar's top is set to the content height, not the content's bottom edge, because
			// the bar's frame is relative to the content view.
			frameBarSocial.top(_viewContent.getFrame().height());
			_barSocial.setFrame(frameBarSocial);

			heightContent = frameBarSocial.bottom();
		}

		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE)
			if (_viewContent != null && _viewContent.indexOfChild(_barSocial) >= 0)
			{
				CustomView.Rect frameContent = _viewContent.getFrame();
				frameContent.height(heightContent);

				// The listener is detached around setFrame because customViewDidUpdateBounds calls
				// this method again, which would otherwise recurse for as long as the bounds keep
				// changing.
				_viewContent.setListener(null);
				_viewContent.setFrame(frameContent);
				_viewContent.setListener(this);
			}
	}

	@Override
	public void load()
	{
		super.load();

		// Tab Bar
		if (_barTab != null)
			_barTab.setBackgroundColor(Styles.color1());

		// Navigation Bar
		if (_barNavigation != null)
		{
			_barNavigation.setBackgroundColor(Styles.color1());
			if (_barNavigationLabelTitle != null)
				baseTemplateSetNavigationTitle();

			// leftSideEnd tracks the right edge of buttons in the left half. rightSideStart tracks
			// the left edge of buttons in the right half.
			int leftSideEnd = 0;
			int rightSideStart = _barNavigation.getBounds().size.width;

			for (int index = 0; index < _barNavigation.getChildCount(); index++)
			{
				View view = _barNavigation.getChildAt(index);
				if (view == _barNavigationLabelTitle)
					continue;

				if (view == _barNavigationTextFieldSearch)
					continue;

				// Thin separator views, whose width or height equals the separator thickness, are
				// ignored so they don't count as buttons.
				if (view instanceof CustomView)
				{
					CustomView customView = (CustomView)view;
					if (customView.getFrame().width() == Styles.marginSeparator() || customView.getFrame().height() == Styles.marginSeparator())
						continue;
				}

				int left = CustomView.Rect.fromLayoutParams(view.getLayoutParams()).left();
				int right = CustomView.Rect.fromLayoutParams(view.getLayoutParams()).right();

				// A view whose right edge lies left of the bar's middle counts as a left-side
				// button; any other view counts as a right-side button.
				if (right < _barNavigation.getBounds().width() / 2)
				{
					if (right > leftSideEnd)
						leftSideEnd = right;
				}
				else
					if (left < rightSideStart)
						rightSideStart = left;
			}

			// With no right-side button, rightSideStart becomes the width minus one margin, so the
			// margin is never less than one default margin.
			rightSideStart -= Styles.marginDefault();
			// Uses the wider of the two occupied sides on both sides, which keeps the title
			// centered. With width 400, back button right edge 60, share left edge 320 and a
			// margin of 10, rightSideStart is 310, margin is max(90, 60) = 90, and the title is
			// 220 wide starting at x = 90.
			int margin = Math.max(_barNavigation.getBounds().size.width - rightSideStart, leftSideEnd);

			// When the left buttons reach past the right ones there is no room left, so the title
			// and the search field are hidden.
			if (leftSideEnd > rightSideStart)
			{
				if (_barNavigationLabelTitle != null)
					_barNavigationLabelTitle.setVisibility(View.GONE);
				if (_barNavigationTextFieldSearch != null)
					_barNavigationTextFieldSearch.setVisibility(View.GONE);
			}
			else
			{
				FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(_barNavigation.getBounds().size.width - margin * 2, _barNavigation.getBounds().size.height);
				frame.leftMargin = margin;

				if (_barNavigationLabelTitle != null)
					_barNavigationLabelTitle.setLayoutParams(frame);
				if (_barNavigationTextFieldSearch != null)
				{
					// The search field keeps its own height (set to 30dp at creation) and is
					// centered vertically in the bar.
					frame.height = _barNavigationTextFieldSearch.getLayoutParams().height;
					frame.topMargin = (_barNavigation.getBounds().size.height - frame.height) / 2;

					_barNavigationTextFieldSearch.setLayoutParams(frame);
				}
			}
		}

		// Menu
		updateNavigation();

		// Listeners
		_container.addPropertyChangeListener(this);

		// Update Layout
		baseTemplateUpdateLayout();

		// Update State
		updateState();
	}
	@Override
	public void hide()
	{
		// Also dismisses the keyboard, if a text field has focus, when the view is hidden.
		super.hide();
		
		// Keyboard
		baseTemplateKeyboardHide();
	}
	@Override
	public void unload()
	{
		super.unload();

		// Stops the property updates that load registered.
		_container.removePropertyChangeListener(this);
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		// Navigation Bar
		if (baseTemplateLoadsBarNavigation())
			baseTemplateLoadBarNavigation();

		// Tab Bar
		if (baseTemplateLoadsBarTab())
			baseTemplateLoadBarTab();

		// Scroll View
		CustomView.Rect contentFrame = getBounds();
		{
			if (_barTab != null)
			{
				contentFrame.size.height = _barTab.getFrame().top();
			}
			if (_barNavigation != null)
			{
				contentFrame.origin.y = _barNavigation.getFrame().bottom();
			}
			else if (_barTab != null)
				// Without a navigation bar the content starts at the top edge.
				contentFrame.origin.y = 0;

			contentFrame.size.height -= contentFrame.origin.y;
		}
		_viewScroll = new ObservableScrollView(getContext());
		// Index 0 puts the scroll view beneath the bars that were already added, so they draw on
		// top of it.
		addView(_viewScroll, 0);
		{
			_viewScroll.setLayoutParams(contentFrame.toLayoutParams());

			_viewScroll.setScrollbarFadingEnabled(false);
			_viewScroll.setVerticalFadingEdgeEnabled(false);
			_viewScroll.setVerticalScrollBarEnabled(false);
			_viewScroll.setHorizontalFadingEdgeEnabled(false);
			_viewScroll.setHorizontalScrollBarEnabled(false);
		}

		// Content
		_viewContent = new CustomView(getContext());
		_viewScroll.addView(_viewContent);
		{
			// The content starts at the scroll view's size; baseTemplateUpdateLayout grows it
			// later when the social bar is present.
			_viewContent.setFrame(new CustomView.Rect(0, 0, _viewScroll.getLayoutParams().width, _viewScroll.getLayoutParams().height));
			_viewContent.setPadding(0, 0, 0, Styles.marginDefault());

			// Once registered, any bounds change of the content calls customViewDidUpdateBounds,
			// which relays the layout out again.
			_viewContent.setListener(this);
		}

		if (baseTemplateLoadsBarSocial())
			baseTemplateLoadBarSocial();
	}
	@Override
	protected void loadViewCompleted()
	{
		super.loadViewCompleted();

		// Keeps the tab bar above every view added during loadView.
		if (_barTab != null)
			bringChildToFront(_barTab);
	}

	/**
	 * Creates the top bar at full width, holding either a search field or a title label. A back
	 * button goes at the left edge, and at the right edge either a share button or, failing that,
	 * a notifications button with a badge.
	 */
	protected void baseTemplateLoadBarNavigation()
	{
		int height = Styles.heightDefault1();

		// Navigation Bar
		_barNavigation = new CustomView(getContext());
		addView(_barNavigation);
		{
			_barNavigation.setFrame(new CustomView.Rect(0, 0, getBounds().width(), height));
		}

		// Title
		if (baseTemplateLoadsBarNavigationSearch())
		{
			_barNavigationTextFieldSearch = baseTemplateCreateTextField();
			_barNavigation.addView(_barNavigationTextFieldSearch);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_barNavigationTextFieldSearch.getLayoutParams();
			layoutParams.height = Styles.ConvertDPToPX(30);
			_barNavigationTextFieldSearch.setLayoutParams(layoutParams);
		}
		else
		{
			// Create Label
			_barNavigationLabelTitle = new TextView(getContext());
			_barNavigation.addView(_barNavigationLabelTitle);
			{
				_barNavigationLabelTitle.setSingleLine();
				_barNavigationLabelTitle.setEllipsize(TextUtils.TruncateAt.END);

				_barNavigationLabelTitle.setTextColor(Styles.colorWhite());

				_barNavigationLabelTitle.setGravity(Gravity.CENTER);
				
				_barNavigationLabelTitle.setTypeface(Styles.fontName1());
				_barNavigationLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
			}
		}

		// Clickable?
		if (_container.getCommandHome().canExecute(null))
		{
			if (_barNavigationLabelTitle != null)
			{
				_barNavigationLabelTitle.setClickable(true);
				_barNavigationLabelTitle.setOnClickListener(this);
			}
		}

		// Back Button
		if (_container.getCommandBack().canExecute(null))
		{
			_barNavigationButtonBack = baseViewCreateButtonWithImage(R.drawable.button_back);
			_barNavigation.addView(_barNavigationButtonBack);
			{
				// Centers the back button half its width in from the left edge and halfway down
				// the bar, then applies a negative inset of one default margin.
				_barNavigationButtonBack.setCenter(new CustomView.Point(_barNavigationButtonBack.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));
				_barNavigationButtonBack.inset(-Styles.marginDefault());
			}
		}

		// Share Button
		if (_container.getCommandShare() != null && _container.getCommandShare().canExecute(null))
		{
			_barNavigationButtonShare = baseViewCreateButtonWithText(R.string.ContainerShare);
			_barNavigation.addView(_barNavigationButtonShare);
			{
				_barNavigationButtonShare.getBusyIndicator().setStyle(2);

				_barNavigationButtonShare.setBackgroundColor(Color.TRANSPARENT);
				_barNavigationButtonShare.getTextLabel().setTextColor(Styles.colorWhite());
				_barNavigationButtonShare.getTextLabel().setTypeface(Styles.fontName1());

				_barNavigationButtonShare.sizeToFit();

				_barNavigationButtonShare.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _barNavigationButtonShare.getFrame().width() / 2 - Styles.marginDefault(), _barNavigation.getFrame().height() / 2));
				_barNavigationButtonShare.inset(-Styles.marginDefault());
			}
		}
		
		// Notifications Button
		else if (_container.getCommandNotifications() != null && _container.getCommandNotifications().canExecute(null))
		{
			_barNavigationButtonNotifications = baseViewCreateButtonWithImage(R.drawable.nav_notification);
			_barNavigation.addView(_barNavigationButtonNotifications);
			{
				_barNavigationButtonNotifications.setCenter(new CustomView.Point(_barNavigation.getBounds().width() - _barNavigationButtonNotifications.getFrame().width() / 2 - Styles.marginDefault(), _barNavigation.getFrame().height() / 2));
			}

			// Badge
			{
				_barNavigationButtonNotificationsBadge = new BadgeView(getContext());
				// The badge is added to the template, not to the navigation bar. The button's
				// bar-relative frame still gives the right position because the bar sits at origin
				// (0, 0), putting the badge in the button's top-right corner.
				addView(_barNavigationButtonNotificationsBadge);
				{
					_barNavigationButtonNotificationsBadge.setCenter(new CustomView.Point(_barNavigationButtonNotifications.getFrame().right() - _barNavigationButtonNotificationsBadge.getFrame().width() / 2, _barNavigationButtonNotifications.getFrame().top() + _barNavigationButtonNotificationsBadge.getFrame().height() / 2));
				}
			}

			// The inset is applied after the badge is placed, so the badge position uses the
			// button's frame from before the inset.
			_barNavigationButtonNotifications.inset(-Styles.marginDefault());
		}
	}
	protected void baseTemplateLoadBarTab()
	{
		// The bar is one default margin taller than the navigation bar; the offset below moves it
		// flush with the bottom edge.
		int height = Styles.heightDefault1() + Styles.marginDefault();

		// Tab Bar
		_barTab = new CustomView(getContext());
		addView(_barTab);
		{
			_barTab.setFrame(new CustomView.Rect(0, 0, getBounds().width(), height));
			_barTab.setFrame(_barTab.getFrame().offset(0, getBounds().size.height - _barTab.getBounds().size.height));

			CustomView separator = new CustomView(getContext());
			_barTab.addView(separator);
			{
				separator.setFrame(new CustomView.Rect(0, 0, _barTab.getBounds().width(), Styles.marginSeparator()));
				separator.setBackgroundColor(Styles.colorSeparator());
			}
		}
	}

	/**
	 * Rebuilds the tab bar from scratch, removing the old buttons, any open menu and the inbox
	 * badge first. It runs from load and again whenever the container's "navigation" property
	 * changes.
	 */
	protected void updateNavigation()
	{
		if (_barTab == null)
			return;

		// Remove Buttons
		for (CustomView view : _barTabButtons)
			view.removeFromSuperview();
		_barTabButtons.clear();

		// Remove Menu
		if (_barTabMenu != null)
		{
			_barTabMenu.removeFromSuperview();

			((ViewGroup)_barTabMenuLabelTitle.getParent()).removeView(_barTabMenuLabelTitle);

			_barTabMenu = null;
			_barTabMenuLabelTitle = null;
			_barTabMenuSource = null;
			_barTabMenuButtons.clear();
		}

		// Remove Badge
		if (_barTabButtonInboxBadge != null)
		{
			_barTabButtonInboxBadge.removeFromSuperview();
			_barTabButtonInboxBadge = null;
		}

		// Validate Navigation
		if (_container.getNavigation() == null || _container.getNavigation().getChildren() == null || _container.getNavigation().getChildren().size() == 0)
			return;

		// Create Buttons
		int count = _container.getNavigation().getChildren().size();
		// Each child gets an equal-width slot. Integer division drops the remainder: width 400
		// with 3 children gives slots 133 wide, leaving 1 pixel unused.
		CustomView.Rect frame = new CustomView.Rect(0, 0, _barTab.getBounds().width() / count, _barTab.getBounds().height());
		for (int index = 0; index < _container.getNavigation().getChildren().size(); index++)
		{
			ContainerBase child = (ContainerBase)_container.getNavigation().getChildren().get(index);

			CustomView button;
			// Leaf children get a TabButton that selects them directly. Children with sub-children
			// get a plain icon view, which buttonClicked treats as a menu opener because it is not
			// a TabButton.
			if (child.getChildren() == null || child.getChildren().size() == 0)
			{
				button = new TabButton(getContext(), frame.offset(frame.width() * index, 0), child);
			}
			else
			{
				button = new CustomView(getContext());
				button.setFrame(frame.offset(frame.width() * index, 0));

				Bitmap bitmap = Styles.getBitmapFromFile(child.getFilePathIcon(), button.getBounds().size);
				if (bitmap != null)
				{
					ImageView image = new ImageView(getContext());
					button.addView(image);
					{
						image.setLayoutParams(button.getBounds().toLayoutParams());

						image.setImageBitmap(bitmap);

						image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
				}
			}

			_barTab.addView(button);
			_barTabButtons.add(button);

			button.setOnClickListener(this);

			// Badge View
			if (child instanceof ContainerLink && ((ContainerLink)child).getType() == ContainerLink.Types.Inbox)
			{
				_barTabButtonInboxBadge = new BadgeView(getContext());
				_barTab.addView(_barTabButtonInboxBadge);
				{
					_barTabButtonInboxBadge.setCenter(new CustomView.Point(button.getFrame().right() - _barTabButtonInboxBadge.getFrame().width() / 2 - Styles.marginDefault(), Styles.ConvertDPToPX(4) + _barTabButtonInboxBadge.getFrame().height() / 2));
				}
			}
		}

		// Update State
		updateState();
	}
	/**
	 * Creates one overlay menu row (icon, circle background and title) and stacks it above the
	 * previous row. The first row sits one margin above the tab bar. The overlay and the menu
	 * source must already exist.
	 */
	private CustomView baseTemplateLoadBarTabMenuButtonWithTitle(String title, String icon)
	{
		int buttonHeight = Styles.ConvertDPToPX(50);

		// Validate Top Most Offset
		int offsetTop;
		// Only rows exist in the overlay while they are being created (the title label is added
		// afterwards), so the last child is always the previous row.
		if (_barTabMenu.getChildCount() == 0)
			offsetTop = _barTab.getFrame().top() - Styles.marginDefault();
		else
			offsetTop = CustomView.Rect.fromLayoutParams(_barTabMenu.getChildAt(_barTabMenu.getChildCount() - 1).getLayoutParams()).top();

		CustomView view = new CustomView(getContext());
		_barTabMenu.addView(view);
		{
			view.setOnClickListener(this);
		}

		// Frame
		CustomView.Rect frame = new CustomView.Rect(CustomView.Rect.fromLayoutParams(_barTabMenuSource.getLayoutParams()).center().x - buttonHeight / 2, 0, 0, 0);
		frame.width(_barTabMenu.getBounds().width() - frame.left() - Styles.marginDefault());
		view.setFrame(frame);

		// Image
		ImageView viewImage = new ImageView(getContext());
		view.addView(viewImage);
		{
			viewImage.setLayoutParams(new CustomView.Rect(0, 0, buttonHeight, buttonHeight).toLayoutParams());
			viewImage.setEnabled(false);
			{
				viewImage.setImageBitmap(Styles.getBitmapFromFile(icon, CustomView.Rect.fromLayoutParams(viewImage.getLayoutParams()).size));
			}
		}

		// Icon Background
		CustomView viewIconBackground = new CustomView(getContext());
		// Index 0 places the colored circle behind the icon.
		view.addView(viewIconBackground, 0);
		{
			int size = Styles.ConvertDPToPX(36);

			viewIconBackground.setFrame(new CustomView.Rect(0, 0, size, size));
			viewIconBackground.setCenter(CustomView.Rect.fromLayoutParams(viewImage.getLayoutParams()).center());
			viewIconBackground.setEnabled(false);
			{
				GradientDrawable backgroundDrawable = new GradientDrawable();
				{
					// A corner radius of half the 36dp width turns the square background into a
					// circle.
					backgroundDrawable.setCornerRadius(viewIconBackground.getBounds().width() / 2);
					backgroundDrawable.setColor(Styles.color2());
				}
				viewIconBackground.setBackground(backgroundDrawable);
			}
		}

		// Title
		TextView viewTitle = new TextView(getContext());
		view.addView(viewTitle);
		{
			viewTitle.setTypeface(Styles.fontName1());
			viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
			viewTitle.setGravity(Gravity.LEFT);
			viewTitle.setTextColor(Styles.colorWhite());
			viewTitle.setText(title);
			viewTitle.setEnabled(false);
		}

		// Title Frame
		{
			// The large height is only a placeholder, since the measured size replaces it on the
			// next lines.
			CustomView.Rect frameLabel = new CustomView.Rect(CustomView.Rect.fromLayoutParams(viewImage.getLayoutParams()).right() + Styles.marginDefault() / 2, 0, 0, 99999);
			frameLabel.width(_barTabMenu.getBounds().width() - frameLabel.left());
			frameLabel.size = customViewMeasureViewWithMaxWidth(viewTitle, frameLabel.width());

			viewTitle.setLayoutParams(frameLabel.toLayoutParams());
		}

		// Adjust Size and Position
		{
			CustomView.Rect frameButton = view.getFrame();
			// The row is as tall as the taller of the icon and the title, and its bottom sits at
			// the previous offset.
			frameButton.height(Math.max(viewImage.getLayoutParams().height, viewTitle.getLayoutParams().height));
			frameButton.top(offsetTop - frameButton.height());
			view.setFrame(frameButton);
		}

		// Center All Items
		for (int index = 0; index < view.getChildCount(); index++)
		{
			View item = view.getChildAt(index);

			CustomView.Rect frameItem = CustomView.Rect.fromLayoutParams(item.getLayoutParams());
			frameItem.top((view.getBounds().height() - frameItem.height()) / 2);
			item.setLayoutParams(frameItem.toLayoutParams());
		}

		return view;
	}

	/**
	 * Adds like and comment buttons for the commands that can execute, removes the bar again when
	 * neither can, and otherwise spreads the buttons evenly across the width and adds a top
	 * separator.
	 */
	protected void baseTemplateLoadBarSocial()
	{
		_barSocial = new CustomView(getContext());
		_viewContent.addView(_barSocial);
		{
			// Create Buttons
			if (_container.getCommandLike() != null && _container.getCommandLike().canExecute(null))
				_barSocialButtonLike = baseTemplateLoadBarSocialButton(R.drawable.sharing_bookmark, R.drawable.sharing_bookmark_active);
			if (_container.getCommandComment() != null && _container.getCommandComment().canExecute(null))
				_barSocialButtonComment = baseTemplateLoadBarSocialButton(R.drawable.sharing_comment, R.drawable.sharing_comment_active);

			// No buttons?
			if (_barSocial.getChildCount() == 0)
			{
				((ViewGroup)_barSocial.getParent()).removeView(_barSocial);
				_barSocial = null;

				return;
			}

			// Layout Buttons
			{
				List<SocialButton> barSocialButtons = new ArrayList();
				for (int index = 0; index < _barSocial.getChildCount(); index++)
					barSocialButtons.add((SocialButton)_barSocial.getChildAt(index));

				if (barSocialButtons.size() == 0)
				{
					_barSocial.setVisibility(View.GONE);
					_barSocial.setFrame(new CustomView.Rect(0, 0, 0, 0));

					return;
				}
				else
				{
					_barSocial.setVisibility(View.VISIBLE);

					// The width comes from the scroll view, or from the template if the scroll
					// view does not exist yet.
					CustomView.Rect frameRootView = CustomView.Rect.fromLayoutParams((_viewScroll == null ? this : _viewScroll).getLayoutParams());
					CustomView.Rect frameBarSocial = new CustomView.Rect(0, 0, frameRootView.width() - Styles.marginDefault(), 0);

					// Centers the buttons at evenly spaced points. With a width of 390 and 2
					// buttons the step is 130, so the buttons are centered at 130 and 260, each
					// one margin from the top.
					int offset = frameBarSocial.width() / (barSocialButtons.size() + 1);
					for (int index = 0; index < barSocialButtons.size(); index++)
					{
						CustomView view = barSocialButtons.get(index);
						CustomView.Rect frameButton = view.getFrame();
						frameButton = frameButton.offset(offset * (index + 1) - view.getFrame().width() / 2, Styles.marginDefault());

						view.setFrame(frameButton);
					}

					CustomView.Rect frameLastButton = barSocialButtons.get(barSocialButtons.size() - 1).getFrame();
					// The bar's height is the last button's bottom plus its top offset, which
					// leaves the same space below the buttons as above them.
					frameBarSocial.height(frameLastButton.bottom() + frameLastButton.top());

					_barSocial.setFrame(frameBarSocial);
				}
			}

			// Top Separator
			CustomView separator = new CustomView(getContext());
			_barSocial.addView(separator);
			{
				separator.setFrame(new CustomView.Rect(Styles.marginDefault(), 0, _barSocial.getFrame().width() - Styles.marginDefault(), Styles.marginSeparator()));
				separator.setBackgroundColor(Styles.colorGray());
			}
		}
	}
	protected SocialButton baseTemplateLoadBarSocialButton(int imageResIdDefault, int imageResIdActive)
	{
		SocialButton view = new SocialButton(getContext(), imageResIdDefault, imageResIdActive);
		{
			_barSocial.addView(view);

			view.setOnClickListener(this);
		}

		return view;
	}
	
	/**
	 * Hides the soft keyboard, then makes the template focusable and requests focus, so that the
	 * text field gives up focus.
	 */
	protected void baseTemplateKeyboardHide()
	{
		if (_textFieldCurrent == null)
			return;
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textFieldCurrent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		{
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}
	}
	/**
	 * After a 100 ms delay, simulates a tap at (0, 0) with a down and then an up event, so the
	 * field receives focus and shows the keyboard.
	 */
	protected void baseTemplateKeyboardShow(EditText editText)
	{
		editText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}

		}, 100);
	}

	/**
	 * Subclasses can override these hooks to decide which bars loadView creates. By default only
	 * the navigation bar is created with a title, and the tab bar appears only for a completed
	 * login.
	 */
	protected boolean baseTemplateLoadsBarNavigation()
	{
		return true;
	}
	protected boolean baseTemplateLoadsBarNavigationSearch()
	{
		return false;
	}
	protected boolean baseTemplateLoadsBarTab()
	{
		return _container.getUser() != null && _container.getUser().getState() == ContainerLogin.StateCompleted;
	}
	protected boolean baseTemplateLoadsBarSocial()
	{
		return false;
	}

	protected String baseTemplateGetNavigtionTitle()
	{
		return _container.getTitle();
	}
	/**
	 * Shows the title in upper case; a null title clears the label.
	 */
	private void baseTemplateSetNavigationTitle()
	{
		if (_barNavigationLabelTitle != null)
		{
			String title = baseTemplateGetNavigtionTitle();
			_barNavigationLabelTitle.setText(title == null ? "" : title.toUpperCase());
		}
	}

	protected CustomButton baseTemplateCreateButton(ViewGroup panel, int resId)
	{
		return baseTemplateCreateButton(panel, getContext().getResources().getString(resId));
	}
	/**
	 * Builds a transparent, white-text button sized to its title and grown by a negative inset of
	 * one margin. It is added to the panel only when a panel is given.
	 */
	protected CustomButton baseTemplateCreateButton(ViewGroup panel, String title)
	{
		CustomButton button = baseViewCreateButtonWithText(title);
		if (panel != null)
			panel.addView(button);
		{
			button.getBusyIndicator().setStyle(2);

			button.setBackgroundColor(Color.TRANSPARENT);
			button.getTextLabel().setTextColor(Styles.colorWhite());
			button.getTextLabel().setTypeface(Styles.fontName1());
			button.getTextLabel().setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());

			button.sizeToFit();

			button.setFrame(button.getFrame().inset(new CustomView.Size(-Styles.marginDefault(), -Styles.marginDefault())));
		}

		return button;
	}

	/**
	 * Creates a field as wide as the content (or the template, if there is no content yet) less
	 * one margin on each side. It reports focus and text changes to this template.
	 */
	protected CustomTextField baseTemplateCreateTextField()
	{
		CustomTextField textField = new CustomTextField(getContext());
		{
			CustomView.Rect frame = new CustomView.Rect(Styles.marginDefault(), 0, (_viewContent == null ? this : _viewContent).getBounds().width() - Styles.marginDefault() * 2, textField.getLayoutParams().height);
			textField.setLayoutParams(frame.toLayoutParams());

			textField.setOnFocusChangeListener(this);
			textField.addTextChangedListener(this);
		}

		return textField;
	}
	protected TextView baseTemplateCreateLabelHTML(ViewGroup panel, int resId)
	{
		return baseTemplateCreateLabelHTML(panel, getContext().getResources().getString(resId));
	}
	protected TextView baseTemplateCreateLabelHTML(ViewGroup panel, String html)
	{
		return baseTemplateCreateLabelHTML(panel, html, Styles.marginDefault());
	}
	/**
	 * Builds a link-enabled HTML label inside the panel, then measures it to fit the panel width
	 * less xOffset on both sides. The panel's layout params must convert to a Rect.
	 */
	protected TextView baseTemplateCreateLabelHTML(ViewGroup panel, String html, int xOffset)
	{
		TextView label = new TextView(getContext());
		panel.addView(label);
		{
			label.setTypeface(Styles.fontDefault());
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			label.setTextColor(Styles.colorTextDefault());
			label.setLinkTextColor(Styles.color2());

			label.setMovementMethod(LinkMovementMethod.getInstance());
			{
				// Convert line breaks and remove tabs.
				html = html.replace("\n", "<br/>");
				html = html.replace("\t", "");

				// Simulate <li> Tag.
				html = html.replace("<li>", "\u2022 ");
				html = html.replace("</li>", "<br/>");

				html += " ";

				label.setText(Html.fromHtml(html));
			}

			// Clicks outside a link reach buttonClicked, which forwards them to the clickable
			// ancestors.
			label.setOnClickListener(this);
		}

		// Size Text View
		CustomView.Size size = customViewMeasureViewWithMaxWidth(label, CustomView.Rect.fromLayoutParams(panel.getLayoutParams()).width() - xOffset * 2);
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.width, size.height);
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = xOffset;

			label.setLayoutParams(layoutParams);
		}

		return label;
	}

	/**
	 * Names the view that the keyboard handlers resize, which is the scroll view by default.
	 */
	protected View baseViewKeyboardGetViewToResize()
	{
		return _viewScroll;
	}

	@Override
	public void baseViewKeyboardDidShowWithHeight(int keyboardHeight)
	{
		super.baseViewKeyboardDidShowWithHeight(keyboardHeight);

		// Prevent a double resize.
		if (_isKeyboardVisible)
			return;
		_isKeyboardVisible = true;

		if (baseViewHandlesKeyboard())
		{
			View viewToResize = baseViewKeyboardGetViewToResize();
			if (viewToResize != null)
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)viewToResize.getLayoutParams();
				{
					// The tab bar's height is subtracted because the scroll view already ends
					// above it. A 600 pixel keyboard with a 60 pixel tab bar shrinks the view by
					// 540.
					layoutParams.height = layoutParams.height - (keyboardHeight - (_barTab != null ? _barTab.getBounds().height() : 0));
				}
				viewToResize.setLayoutParams(layoutParams);
			}
		}
	}
	@Override
	public void baseViewKeyboardDidHideWithHeight(int keyboardHeight)
	{
		super.baseViewKeyboardDidHideWithHeight(keyboardHeight);

		// Prevent a double resize.
		if (!_isKeyboardVisible)
			return;
		_isKeyboardVisible = false;

		if (baseViewHandlesKeyboard())
		{
			View viewToResize = baseViewKeyboardGetViewToResize();
			if (viewToResize != null)
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)viewToResize.getLayoutParams();
				{
					// Reverses the shrink from the show handler, using the same keyboard height
					// minus the tab bar height.
					layoutParams.height = layoutParams.height + (keyboardHeight - (_barTab != null ? _barTab.getBounds().height() : 0));
				}
				viewToResize.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
	{
	}
	@Override
	public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<? extends Object> collectionNew)
	{
	}
	@Override
	public void observableCollectionDidClear(ObservableCollection<Object> collection)
	{
	}
	@Override
	public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object)
	{
	}
	@Override
	public void observableCollectionDidReplaceObjects(ObservableCollection<Object> collection, Collection<? extends Object> collectionNew, Collection<? extends Object> collectionOld)
	{
	}
	@Override
	public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object)
	{
	}
	@Override
	public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase containerBase)
	{
	}
	@Override
	public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> pathNew)
	{
	}
	@Override
	public void stackDidClear(ObservableStack<ContainerBase> stack)
	{
	}
	@Override
	public void scrollChanged(IObservableScrollView scrollView, int positionXNew, int positionYNew)
	{
	}
	@Override
	public void scrollEnded(IObservableScrollView scrollView, boolean isEndReached)
	{
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getSource() == _container)
		{
			if (evt.getPropertyName().equals("navigation"))
				updateNavigation();
			else if (evt.getPropertyName().equals("isLoading"))
				updateState();
			else if (evt.getPropertyName().equals("title"))
				baseTemplateSetNavigationTitle();

			// Social
			else if (evt.getPropertyName().equals("likesIsLiked"))
				updateState();
			else if (evt.getPropertyName().equals("sharesCount"))
				updateState();
			else if (evt.getPropertyName().equals("likesCount"))
				updateState();
			else if (evt.getPropertyName().equals("commentsCount"))
				updateState();

			// Badges
			else if (evt.getPropertyName().equals("messagesUnread") || evt.getPropertyName().equals("notificationsUnread"))
				updateState();
		}
	}
	@Override
	public void commandCanExecuteChanged(ICommand command)
	{
		// A change in any command's ability to run refreshes all visible state.
		updateState();
	}
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Losing focus always clears the current field. Gaining focus records the view only if it
		// is null or a CustomTextField.
		if (!hasFocus)
			_textFieldCurrent = null;
		else if (view == null || view instanceof CustomTextField)
			_textFieldCurrent = (CustomTextField)view;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void customViewDidUpdateBounds(CustomView customView)
	{
		// Only bounds changes of the content view relay out the social bar.
		if (customView == _viewContent)
			baseTemplateUpdateLayout();
	}

	public ContainerBase getContainer()
	{
		return _container;
	}

	/**
	 * A tab showing only its child's title, centered in bold over the whole slot. Its updateState
	 * does nothing here.
	 */
	private class TabButton extends CustomView
	{
		private TextView _labelTitle;

		public TabButton(Context context)
		{
			super(context);
		}
		public TabButton(Context context, CustomView.Rect frame, ContainerBase container)
		{
			super(context);
			setFrame(frame);

			_labelTitle = new TextView(getContext());
			addView(_labelTitle);
			{
				_labelTitle.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				_labelTitle.setText(container.getTitle());
				_labelTitle.setTypeface(Styles.fontBold());
				_labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
				_labelTitle.setTextColor(Styles.colorWhite());
				_labelTitle.setGravity(Gravity.CENTER);
			}
		}

		public void updateState()
		{
		}
	}
	/**
	 * A 100dp-wide button with a title line on top and a 20dp icon below. The icon switches
	 * between the default and the active drawable as _isActive changes.
	 */
	protected class SocialButton extends CustomView
	{
		private ImageView _viewImage;
		private TextView _labelTitle;

		private int _imageResIdDefault, _imageResIdActive;
		private boolean _isActive;

		public SocialButton(Context context, int imageResIdDefault, int imageResIdActive)
		{
			super(context);
			{
				setFrame(new CustomView.Rect(0, 0, Styles.ConvertDPToPX(100), 0));

				_imageResIdDefault = imageResIdDefault;
				_imageResIdActive = imageResIdActive;
			}

			// Title
			_labelTitle = new TextView(getContext());
			addView(_labelTitle);
			{
				// The placeholder text is measured only to get one line's height; setTitle
				// replaces it with the real title later.
				_labelTitle.setText("MEASURE");
				_labelTitle.setTypeface(Styles.fontDefault());
				_labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
				_labelTitle.setTextColor(Styles.colorWhite());
				_labelTitle.setGravity(Gravity.CENTER);

				CustomView.Rect frame = new CustomView.Rect(Styles.marginDefault(), 0, getBounds().size.width - Styles.marginDefault() * 2, 0);
				CustomView.Size size = customViewMeasureViewWithMaxWidth(_labelTitle, frame.size.width);
				frame.size.height = size.height;
				_labelTitle.setLayoutParams(frame.toLayoutParams());
			}

			// Image
			{
				_viewImage = new ImageView(getContext());
				addView(_viewImage);
				{
					// The icon is centered horizontally and placed directly below the title.
					CustomView.Rect frame = new CustomView.Rect((getBounds().width() - Styles.ConvertDPToPX(20)) / 2, _labelTitle.getLayoutParams().height, Styles.ConvertDPToPX(20), Styles.ConvertDPToPX(20));

					_viewImage.setLayoutParams(frame.toLayoutParams());
				}
			}

			// Adjust Height
			{
				CustomView.Rect frame = getFrame();
				frame.height(_viewImage.getLayoutParams().height + _labelTitle.getLayoutParams().height);

				setFrame(frame);
			}

			updateState();
		}

		public void updateState()
		{
			// The title color is the same in both states; only the drawable depends on _isActive.
			_labelTitle.setTextColor(Styles.color2());

			Drawable drawable = getContext().getResources().getDrawable(_isActive ? _imageResIdActive : _imageResIdDefault);
			if (drawable != null)
			{
				_viewImage.setImageDrawable(drawable);
			}
		}

		public void setIsActive(boolean isActive)
		{
			// Setting the value it already has does nothing, which avoids reloading the drawable
			// on every updateState call.
			if (isActive != _isActive)
			{
				_isActive = isActive;

				updateState();
			}
		}
		public void setTitle(String title)
		{
			String titleCurrent = _labelTitle.getText().toString();
			// The title and the drawable refresh only when the text actually differs, compared
			// with TextUtils.equals.
			if (titleCurrent == null && title != null || titleCurrent != null && title == null || !TextUtils.equals(titleCurrent, title))
			{
				_labelTitle.setText(title);

				updateState();
			}
		}

		/**
		 * Changes the button's frame and shifts both children by the negated inset, so they move
		 * by the same amount the frame's origin moved and keep their place on screen. An inset of
		 * (-10, -10) moves them 10 right and 10 down.
		 */
		public void inset(CustomView.Size inset)
		{
			setFrame(getFrame().inset(inset));
			{
				_labelTitle.setLayoutParams(CustomView.Rect.fromLayoutParams(_labelTitle.getLayoutParams()).offset(-inset.width, -inset.height).toLayoutParams());
				_viewImage.setLayoutParams(CustomView.Rect.fromLayoutParams(_viewImage.getLayoutParams()).offset(-inset.width, -inset.height).toLayoutParams());
			}
		}
	}
}
