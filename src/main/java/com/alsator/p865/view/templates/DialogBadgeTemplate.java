/*
 * Shows a congratulations card for a badge result held in a DialogBadge, which initialize stores
 * and loadView reads to build the card. The card holds a background image, a title bar, a close
 * button, a transparent button over everything below the title, and the badge view. Both load and
 * showCompleted hide the background image, the badge image and the badge label. showCompleted then
 * fades them in one after another, each fade starting when the previous one ends. A close tap runs
 * the close command, and a tap below the title runs the achievements command if it is set and can
 * execute. hide makes the whole card transparent at once.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBadge;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

public class DialogBadgeTemplate extends DialogBaseTemplate {

    // Private Properties

    private DialogBadge _badgeDialog;

    /**
     * The card that parents every other view here; hide changes its alpha, and resetAnimations
     * sets it back to opaque.
     */
    private CustomView _viewDialog;
    private ImageView  _viewImageBackground;
    private GameBadgeView _viewBadge;
    private CustomButton _buttonClose;
    /**
     * Covers the whole area under the title, so a tap anywhere there, apart from where another
     * view takes the touch, counts as an achievements tap.
     */
    private CustomButton _buttonArchievements;

    // Constructor

    public DialogBadgeTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // Layout

    @Override
    protected void initialize(Object object) {
        super.initialize(object);

        _badgeDialog = (DialogBadge)object;
    }

    // Event Handling

    @Override
    protected void buttonClicked(View view) {
        super.buttonClicked(view);

        if (view == _buttonClose) {
            // The close command is executed without a null or canExecute check, unlike the
            // achievements command below.
            _badgeDialog.getCommandClose().execute(null);
        }
        else {
            // The achievements command is optional; when it is null, taps on the lower area do
            // nothing.
            if ((view == _buttonArchievements) && (_badgeDialog.getCommandArchievements() != null)) {
                if (_badgeDialog.getCommandArchievements().canExecute(null)) {
                    _badgeDialog.getCommandArchievements().execute(null);
                }
            }
        }
    }

    // Animations

    private void resetAnimations() {
        // hide leaves the card at alpha 0, so without this a dialog hidden and then loaded or
        // shown again would stay invisible.
        _viewDialog.setAlpha(1.0f);
        _viewImageBackground.setVisibility(View.INVISIBLE);
        _viewBadge.getViewImage().setVisibility(View.INVISIBLE);
        _viewBadge.getLabelText().setVisibility(View.INVISIBLE);
    }

    @Override
    public void load() {
        super.load();

        resetAnimations();
    }

    @Override
    public void showCompleted(boolean animated) {
        super.showCompleted(animated);

        // Resets again so that the fade sequence always starts from the three hidden views,
        // whatever state load left them in.
        resetAnimations();
        showBackgroundImage(animated);
    }

    private void showBackgroundImage(final boolean animated) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        // When animated is false the duration is 0, but the listener still chains the three steps,
        // so all three views still end up visible.
        animation.setDuration((animated == true) ? getDefaultAnimationDuration() : 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new SimplifiedAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is switched on at start because the alpha animation alone does not
                // draw a view that resetAnimations left INVISIBLE.
                _viewImageBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the next step: background, then badge image, then badge label.
                showBadgeImage(animated);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _viewImageBackground.startAnimation(animation);
    }

    private void showBadgeImage(final boolean animated) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration((animated == true) ? getDefaultAnimationDuration() : 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new SimplifiedAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _viewBadge.getViewImage().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showBadgeText(animated);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _viewBadge.getViewImage().startAnimation(animation);
    }

    private void showBadgeText(boolean animated) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration((animated == true) ? getDefaultAnimationDuration() : 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new SimplifiedAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _viewBadge.getLabelText().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _viewBadge.getLabelText().startAnimation(animation);
    }

    @Override
    public void hide() {
        super.hide();

        // No animation
        _viewDialog.setAlpha(0.0f);
    }

    // View Handling

    protected void loadView() {
        super.loadView();

        // Get Resources
        Drawable drawableBackground = getContext().getResources().getDrawable(R.drawable.bg_new_badge);

        // View
        addView(_viewDialog = new CustomView(getContext()));
        // The card takes the drawable's intrinsic size, so a 300x400 drawable gives a 300x400
        // card, which is then centred in the dialog.
        _viewDialog.setFrame(new Rect(0, 0, drawableBackground.getIntrinsicWidth(), drawableBackground.getIntrinsicHeight()));
        _viewDialog.setCenter(new Point(getBounds().width() / 2, getBounds().height() / 2));
        _viewDialog.setBackgroundColor(Styles.colorWhite());

        // View - Background Image
        _viewDialog.addView(_viewImageBackground = new ImageView(getContext()));
        // Fills the card's bounds at the card's origin, so the drawable covers the whole card.
        _viewImageBackground.setLayoutParams(_viewDialog.getBounds().toLayoutParams());
        _viewImageBackground.setImageDrawable(drawableBackground);

        // View - Title
        TextView textTitle;
        _viewDialog.addView(textTitle = new TextView(getContext()));
        // Title bar is 35dp high across the full card width; its bottom is the reference line for
        // the achievements button and the badge position.
        Rect frameTitle = new Rect(0, 0, _viewDialog.getBounds().width(), Styles.ConvertDPToPX(35.0f));
        textTitle.setLayoutParams(frameTitle.toLayoutParams());
        textTitle.setBackgroundColor(Styles.color1());
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setSingleLine(true);
        textTitle.setTextColor(Styles.colorWhite());
        textTitle.setTypeface(Styles.fontName1());
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
        textTitle.setText(R.string.BadgeDialogCongratulations);

        // View - Close Button
        _viewDialog.addView(_buttonClose = baseViewCreateButtonWithImage(R.drawable.button_close));
        // Moves the close button to the top-right corner: with a 300px card and a 44px button the
        // x offset is 256.
        _buttonClose.setFrame(_buttonClose.getFrame().offset(_viewDialog.getBounds().width() - _buttonClose.getFrame().width(), 0));

        // View - Archievements Button
        _viewDialog.addView(_buttonArchievements = new CustomButton(getContext()));
        // The height is first set to 0 and then derived: a 400px card with a 35px title bar gives
        // a 365px-high button starting at y 35.
        Rect frameArchievements = new Rect(0, frameTitle.bottom(), _viewDialog.getBounds().width(), 0);
        frameArchievements.size.height = _viewDialog.getBounds().height() - frameArchievements.origin.y;
        _buttonArchievements.setFrame(frameArchievements);
        _buttonArchievements.setOnClickListener(this);
        _buttonArchievements.setBackgroundColor(Color.TRANSPARENT);

        // View - Badge
        _viewDialog.addView(_viewBadge = new GameBadgeView(getContext(), _badgeDialog.getResult().getGame(), GameBadgeView.TextPositions.Top));
        _viewBadge.setBadge(_badgeDialog.getResult().getBadge());
        // Centres the badge horizontally and at the middle of the area below the title, raised by
        // the label height; for a 400px card, a 35px title and a 30px label the centre y is 35 +
        // 365/2 - 30 = 187 with integer division.
        _viewBadge.setCenter(new Point(_viewDialog.getBounds().width() / 2, frameTitle.bottom() + ((_viewDialog.getBounds().height() - frameTitle.bottom()) / 2) - _viewBadge.getLabelText().getLayoutParams().height));
    }

    // Properties

    @Override
    public long getDefaultAnimationDuration() {
        // Each of the three chained fades lasts 700 ms, so the full animated reveal takes about
        // 2.1 s.
        return 700;
    }
}
