/*
 * Rating row: the container's title, then a like and a dislike button of equal width side by side.
 * updateState enables each button only when the container's rate command exists and can execute
 * with that value. A tap runs the command with Boolean.TRUE for like or Boolean.FALSE for dislike.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

/**
 * Rating item in a folder: its title and a like and a dislike button side by side. Like rates
 * with true, dislike with false (which opens the rating dialog).
 */
public class ContainerPreviewRatingTemplate extends ContainerPreviewBaseTemplate
{
    private ContainerRating _ratingContainer;

    private CustomButton _buttonLike;
    private CustomButton _buttonDislike;

    public ContainerPreviewRatingTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // Throws ClassCastException for a container that is not a ContainerRating.
        _ratingContainer = (ContainerRating)container;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // A missing command disables both buttons rather than failing on the canExecute call.
        _buttonLike.setEnabled(_ratingContainer.getCommandRate() != null && _ratingContainer.getCommandRate().canExecute(Boolean.TRUE));
        _buttonDislike.setEnabled(_ratingContainer.getCommandRate() != null && _ratingContainer.getCommandRate().canExecute(Boolean.FALSE));
    }

    @Override
    protected void buttonClicked(View view)
    {
        super.buttonClicked(view);

        if (view == _buttonLike)
            executeCommand(_ratingContainer.getCommandRate(), Boolean.TRUE);
        else if (view == _buttonDislike)
            executeCommand(_ratingContainer.getCommandRate(), Boolean.FALSE);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        int margin = Styles.marginDefault();
        CustomView.Rect contentFrame = _viewContent.getFrame();

        TextView labelTitle = new TextView(getContext());
        _viewContent.addView(labelTitle);
        labelTitle.setTypeface(Styles.fontMedium());
        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        labelTitle.setTextColor(Styles.colorTextDefault());
        labelTitle.setText(_ratingContainer.getTitle());
        // The title sits one margin in from the top-left and is measured within the content width
        // less two margins.
        CustomView.Rect frameTitle = new CustomView.Rect(new CustomView.Point(margin, margin), customViewMeasureViewWithMaxWidth(labelTitle, contentFrame.width() - margin * 2));
        labelTitle.setLayoutParams(frameTitle.toLayoutParams());

        // Two buttons sharing the width, one margin apart.
        _buttonLike = baseViewCreateButtonWithText(R.string.RatingLike);
        _viewContent.addView(_buttonLike);
        CustomView.Rect frameButton = _buttonLike.getFrame();
        frameButton.origin.y = frameTitle.bottom() + margin;
        // Three margins are taken out and the rest is halved, e.g. content 360 and margin 16 give
        // (360 − 48) / 2 = 156 px per button.
        frameButton.size.width = (contentFrame.width() - margin * 3) / 2;
        _buttonLike.setFrame(frameButton);

        _buttonDislike = baseViewCreateButtonWithText(R.string.RatingDislike);
        _viewContent.addView(_buttonDislike);
        // The dislike button uses the like frame shifted right by one button width plus a margin,
        // e.g. 156 + 16 = 172 px.
        _buttonDislike.setFrame(frameButton.offset(frameButton.width() + margin, 0));

        // Both buttons share one height, so the like button's bottom sets the content height.
        contentFrame.size.height = _buttonLike.getFrame().bottom() + margin;
        _viewContent.setFrame(contentFrame);

        CustomView.Rect frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }
}
