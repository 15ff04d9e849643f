/*
 * A fixed-width view that shows a game's badge image with a two-line caption above or below it,
 * the side being chosen at construction. The constructors pack the game and caption position into
 * an Object[], which initialize unpacks before loadView builds the image and label and sizes the
 * view with setFrame. setBadge stores a badge level and rebuilds the image and caption from the
 * game and that level. A scale factor is drawn through an instant, persistent animation and is
 * applied again on show.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.view.styles.Styles;

public class GameBadgeView extends CustomView
{
    public enum TextPositions
    {
        Top,
        Bottom
    }

    public GameBadgeView(Context context)
    {
        super(context);
    }

    public GameBadgeView(Context context, Games.games game)
    {
        this(context, game, TextPositions.Bottom);
    }

    public GameBadgeView(Context context, Games.games game, TextPositions position)
    {
        // Packs the options in the order initialize reads them: index 0 is the game and index 1
        // the position.
        super(context, new Object[] { game, position });
    }

    @Override
    protected void initialize(Object options)
    {
        super.initialize(options);

        // These defaults are set here rather than in field initializers because this runs from the
        // super constructor, before loadView reads _textPosition.
        _badge = Games.badges.BadgeNone;
        _textPosition = TextPositions.Bottom;
        _scale = 1.0f;

        // An Object[] supplies both game and position; any other options value is cast straight to
        // the game, so the Context-only constructor, which passes null, leaves _game null and the
        // caption at the bottom.
        if (options instanceof Object[])
        {
            Object[] optionsSet = (Object[])options;
            _game = (Games.games)optionsSet[0];
            _textPosition = (TextPositions)optionsSet[1];
        }
        else _game = (Games.games)options;
    }

    /**
     * Builds a drawable name from a per-game prefix plus a level suffix, so GameCodebreaker at
     * BadgeSilver gives badge_qrcode_2, and a caption of the game name above the level name.
     * BadgeNone uses suffix _0 and leaves the caption null, so the label is cleared.
     */
    private void updateState()
    {
        String title = null;
        String name = null;
        String imageToken = null;

        switch (_game)
        {
            case GameWhitePaperReader:
                name = getContext().getString(R.string.GamesNameWhitePaperReader);
                imageToken = "badge_bookworm";
                break;

            case GameAttentInPolls:
                name = getContext().getString(R.string.GamesNameAttendInPolls);
                imageToken = "badge_pollattender";
                break;

            case GameDiscoverBeacons:
                name = getContext().getString(R.string.GamesNameDiscoverBeacons);
                imageToken = "badge_beacondiscoverer";
                break;

            case GameShareContent:
                name = getContext().getString(R.string.GamesNameShareContent);
                imageToken = "badge_socialsharer";
                break;

            case GameCodebreaker:
                name = getContext().getString(R.string.GamesNameCodebreaker);
                imageToken = "badge_qrcode";
                break;
        }

        switch (_badge)
        {
            case BadgeNone:
                imageToken = imageToken + "_0";
                break;

            case BadgeBronze:
                imageToken = imageToken + "_1";
                title = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeBronze));
                break;

            case BadgeSilver:
                imageToken = imageToken + "_2";
                title = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeSilver));
                break;

            case BadgeGold:
                imageToken = imageToken + "_3";
                title = name + String.format("\n%s", getContext().getString(R.string.GamesBadgeGold));
                break;

            // Any other badge value shows the game name alone and adds no suffix to the image
            // name.
            default:
                title = name;
                break;
        }

        // Looks the drawable up by name at run time; getIdentifier returns 0 when no drawable has
        // that name.
        int id = getResources().getIdentifier(imageToken, "drawable", getContext().getPackageName());
        _viewImage.setImageResource(id);
        _labelText.setText(title);
    }

    /**
     * Scales from the top-left corner with zero duration and fill-after, so the change shows at
     * once and stays. Each call starts from 1, not from the previous scale, and the layout size is
     * unchanged.
     */
    public void scaleWithFactor(float factor)
    {
        _scale = factor;

        ScaleAnimation animation = new ScaleAnimation(1.0f, factor, 1.0f, factor, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(0);
        startAnimation(animation);
    }

    @Override
    public void show()
    {
        super.show();

        // Applies the stored factor again so that a shown badge draws at the last requested scale.
        scaleWithFactor(_scale);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // Height starts at 0 and is worked out below from the image and label heights.
        CustomView.Rect viewFrame = new CustomView.Rect(0, 0, Styles.ConvertDPToPX(140.0f), 0);

        setClickable(false);

        // The image is a square as wide as the view and sits at the top for now.
        CustomView.Rect viewImageFrame = new CustomView.Rect(0, 0, viewFrame.size.width, viewFrame.size.width);
        addView(_viewImage = new ImageView(getContext()));
        _viewImage.setLayoutParams(viewImageFrame.toLayoutParams());

        addView(_labelText = new TextView(getContext()));
        _labelText.setLines(2);
        _labelText.setTextColor(Color.BLACK);
        _labelText.setTypeface(Styles.fontName1());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Measures a sample two-line text at the view width to get the height of two lines, then
        // clears it; setBadge fills in the real caption later.
        _labelText.setText("Measure\nMeasure");
        int labelHeight = customViewMeasureViewWithMaxWidth(_labelText, viewFrame.size.width).height;
        _labelText.setText(null);

        CustomView.Rect labelFrame = new CustomView.Rect(0, 0, viewFrame.size.width, labelHeight);
        _labelText.setLayoutParams(labelFrame.toLayoutParams());
        // Stacks the two parts: with width W and label height h, Bottom puts the label at y W and
        // Top puts the image at y h, so either way the view is W + h tall.
        if (_textPosition == TextPositions.Bottom)
        {
            labelFrame = labelFrame.offset(0, viewImageFrame.bottom());
            _labelText.setLayoutParams(labelFrame.toLayoutParams());
            viewFrame.size.height = labelFrame.bottom();
        }
        else
        {
            viewImageFrame = viewImageFrame.offset(0, labelFrame.bottom());
            _viewImage.setLayoutParams(viewImageFrame.toLayoutParams());
            viewFrame.size.height = viewImageFrame.bottom();
        }

        // This is the view's first setFrame, so it always runs the layout hook and the listener.
        setFrame(viewFrame);
    }

    /**
     * Relies on loadView having run, since updateState writes into the image and label it creates;
     * the constructor guarantees that order.
     */
    public void setBadge(Games.badges value)
    {
        _badge = value;

        updateState();
    }

    public ImageView getViewImage()
    {
        return _viewImage;
    }

    public TextView getLabelText()
    {
        return _labelText;
    }

    private TextPositions _textPosition;

    private ImageView _viewImage;
    private TextView _labelText;

    private Games.games _game;
    private Games.badges _badge;
    /**
     * Last requested scale, which stays 1 until scaleWithFactor is called.
     */
    private float _scale;
}
