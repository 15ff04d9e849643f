package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of template to render message container from story
 *
 * @see ContainerBase
 * @see ContainerPreviewBaseTemplate
 */
public class ContainerPreviewMessageTemplate extends ContainerPreviewBaseTemplate {
    //
    // Private Properties
    //
    private ContainerMessage                _messageContainer;          //< The message container.
    private ImageView                       _imageViewResource;         //< The image view to display message photo.
    private CustomActivityIndicatorView     _imageViewResourceLoadingIndicator; //< The loading indicator to display while the message photo is loading.
    private CustomView                      _buttonContactConfirm;      //< The button to allow user to confirm contact.
    private CustomView                      _buttonContactVCard;        //< The button to export the contact's vCard.
    private TextView                        _labelDate;                 //< The label to display date.

    //
    // Initialization
    //

    /**
     * Standard constructor which is used when creation from code.
     *
     * @param containerBase Message container.
     * @param context Context of application.
     */
    public ContainerPreviewMessageTemplate (ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    /**
     * Initialize container.
     *
     * @param container Message container.
     */
    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        _messageContainer = (ContainerMessage)container;
    }

    //
    // View
    //

    /**
     * Update UI on status change
     */
    @Override
    protected void updateState() {
        super.updateState();

        // Display text about date of message.
        if (_labelDate != null) {
            // getVisibleFrom is in epoch seconds, so timeDiff is in seconds. A future date gives a
            // negative difference and shows as "now".
            int dateEpochSeconds = _messageContainer.getMessage().getVisibleFrom();
            int timeDiff = (int) (new java.util.Date().getTime() / 1000) - dateEpochSeconds;
            String displayDate = "";

            // Display date as "now" for message of recent 5 minutes.
            if (timeDiff < 5 * 60) {
                displayDate = getContext().getResources().getString(R.string.TimelineDateNow);
            }
            // Display date in minutes if message is less than an hour old.
            else if (timeDiff < 60 * 60) {
                // Minutes are truncated. Example: 1000 s is shown as 16 minutes.
                displayDate = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateMinutes), timeDiff / 60);
            }
            // Display date in hours if message is less than a day old.
            else if (timeDiff < 24 * 60 * 60) {
                // Hours are truncated, so anything from 3600 to 7199 s uses the singular string.
                int hours = timeDiff / 3600;
                if (hours == 1) {
                    displayDate = getContext().getResources().getString(R.string.TimelineDateHoursOne);
                }
                else {
                    displayDate = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateHours), hours);
                }
            }
            // Display date in full format for older than 1 day.
            else {
                // The 1000L makes the seconds-to-milliseconds conversion use long arithmetic and
                // avoids int overflow.
                displayDate = DateUtils.formatDateTime(getContext(), dateEpochSeconds * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            }

            _labelDate.setText(displayDate);
        }

        // Show button for confirming contact only while the command can be executed.
        if (_buttonContactConfirm != null) {
            // The button exists only if the command could execute during loadView. Afterwards it
            // is hidden whenever the command can no longer execute.
            boolean confirmContactVisible = (_messageContainer.getCommandContactConfirm() != null) && _messageContainer.getCommandContactConfirm().canExecute(null);
            _buttonContactConfirm.setVisibility(confirmContactVisible ? VISIBLE : GONE);
        }
    }

    /**
     * User clicked on button.
     *
     * @param sender The source of 'on clicked' event.
     */
    @Override
    protected void buttonClicked(View sender)
    {
        super.buttonClicked(sender);

        // User pressed confirm user button.
        if (sender == _buttonContactConfirm)
        {
            // Try to confirm user.
            if ((_messageContainer.getCommandContactConfirm() != null) && _messageContainer.getCommandContactConfirm().canExecute(null)) {
                _messageContainer.getCommandContactConfirm().execute(null);
            }
            // Refreshes right after executing, so the confirm button disappears once confirmation
            // is no longer possible.
            updateState();
        }
        // User pressed vCard button.
        else if ((sender == _buttonContactVCard) && (_messageContainer.getCommandContactVCard() != null) && _messageContainer.getCommandContactVCard().canExecute(null))
        {
            _messageContainer.getCommandContactVCard().execute(null);
        }
    }

    /**
     * Is this message sent by currently logged user?
     *
     * @return Returns true if this message was sent by currently logged in user.
     */
    private boolean isMyMessage() {
        return _messageContainer.getMessage().getUserId() == Model.getInstance().getUser().getUserId();
    }

    /**
     * Show photo of message if the message has a resource.
     */
    protected void showPhoto() {

        // In case when image control is not initialized - no need to update it.
        if (_imageViewResource == null) {
            return;
        }

        // Read image bitmap from cache and display it.
        Bitmap bitmap = null;
        FTResponseResource messageResource = _messageContainer.getMessage().getResource();
        // The resource hash is used as the file path, and the bitmap is decoded only if that file
        // exists.
        if ((messageResource != null) && (messageResource.getHash() != null))
        {
            // get file by resource name.
            File  file = new File(messageResource.getHash());

            // Resolve file and convert it to bitmap.
            if (file.exists()) {
                Rect viewFrame = Rect.fromLayoutParams(_imageViewResource.getLayoutParams());
                bitmap = Styles.getBitmapFromFile(file, viewFrame.size);
            }
        }

        // Set bitmap to image view source.
        if (bitmap != null) {
            _imageViewResource.setImageBitmap(bitmap);
        }
        else {
            // Without a bitmap the view shows transparent color instead of keeping an old image.
            _imageViewResource.setImageResource(android.R.color.transparent);
        }

        // activate/deactivate the loading indicator if needed
        boolean isLoading = (bitmap == null) && (_messageContainer.getIsLoading());
        // The indicator is always created together with _imageViewResource in loadView. It spins
        // only while no bitmap is shown and the container is still loading.
        _imageViewResourceLoadingIndicator.setIsAnimating(isLoading);
    }

    /**
     * Prepare template on default loading
     */
    @Override
    public void load() {
        super.load();
        updateState();
    }

    /**
     * Start template related actions
     */
    @Override
    public void show() {
        super.show();
        showPhoto();
        updateState();
    }

    /**
     * Stop template related actions
     */
    @Override
    public void hide() {
        super.hide();

        // clear displayed images to free memory for other needs.
        if (_imageViewResource != null) {
            // Frees the bitmap while hidden. show restores it through showPhoto.
            _imageViewResource.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Load the container view
     */
    @Override
    protected void loadView() {
        super.loadView();

        // Narrow the bubble so it can be offset to the left or right depending on whether the current user sent the message
        setFrame(new Rect(0, 0, getBounds().width() - (Styles.marginDefault() * 4), getFrame().height()));

        // create the background with rounded corners
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(Styles.messageCornerRadius());
        drawable.setColor(isMyMessage() ? Styles.color1() : Styles.colorGray());
        setBackgroundDrawable(drawable);

        // The content view fills the narrowed bubble, and y tracks the bottom of the last block
        // added.
        _viewContent.setFrame(getBounds());
        _viewContent.setBackgroundColor(Color.TRANSPARENT);

        Rect viewFrame;
        int margin = Styles.marginDefault();
        int space = margin;
        int y = 0;

        // Add photo if the message has a resource.
        if ((_messageContainer.getMessage().getResource() != null)
                && (_messageContainer.getMessage().getResource().getPixelHeight() > 0)) {
            FTResponseResource resource = _messageContainer.getMessage().getResource();

            viewFrame = _viewContent.getBounds();
            float ratio = (float) viewFrame.width() / resource.getPixelWidth();
            viewFrame.size.height = (int) (ratio * (float) resource.getPixelHeight());

            // create a new message image
            _imageViewResource = new ImageView(getContext());
            _viewContent.addView(_imageViewResource);
            viewFrame = new Rect(0, 0, _viewContent.getBounds().width(), viewFrame.size.height);
            _imageViewResource.setLayoutParams(viewFrame.toLayoutParams());

            // add the loading indicator
            _imageViewResourceLoadingIndicator = new CustomActivityIndicatorView(getContext());
            _viewContent.addView(_imageViewResourceLoadingIndicator);

            _imageViewResourceLoadingIndicator.setStyle(2);
            // Centers the loading indicator over the photo area.
            Point center = new Point(viewFrame.origin.x + viewFrame.size.width / 2, viewFrame.origin.y + viewFrame.size.height / 2);
            _imageViewResourceLoadingIndicator.setCenter(center);

            y = viewFrame.bottom();
        }
        else {
            // No image, set y to 0.
            y = 0;
        }

        // Add message text
        {
            String messageText = _messageContainer.getMessage().getText();
            if ((messageText != null) && (messageText.length() > 0)) {

                TextView   labelText = baseTemplateCreateLabelHTML(_viewContent, _messageContainer.getMessage().getText());

                viewFrame = Rect.fromLayoutParams(labelText.getLayoutParams());
                // The text starts one margin below the photo, or below the top if there is no
                // photo.
                viewFrame.origin.y = y + space;
                labelText.setLayoutParams(viewFrame.toLayoutParams());
                labelText.setTextColor(isMyMessage() ? Styles.colorWhite() : Styles.colorTextDefault());

                // Align the chat label into the bubble
                y = viewFrame.bottom();
            }
        }

        // Add date label to message
        if (_messageContainer.getMessage().getVisibleFrom() > 0) {
            // Prepare date label.
            _labelDate = new TextView(getContext());
            _viewContent.addView(_labelDate);

            _labelDate.setSingleLine();
            _labelDate.setTextColor(Styles.colorTextAlternative1());
            _labelDate.setTypeface(Styles.fontDefault());
            _labelDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            _labelDate.setGravity(Gravity.RIGHT);

            // Setup date label's frame.
            _labelDate.setText("MEASURE");
            // The label is inset one margin on the left and is two margins narrower than the
            // content.
            viewFrame = new Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
            viewFrame.size.height = customViewMeasureViewWithMaxWidth(_labelDate, viewFrame.width()).height;
            _labelDate.setLayoutParams(viewFrame.toLayoutParams());
            y = viewFrame.bottom();
        }

        // Add button to confirm contact.
        if ((_messageContainer.getCommandContactConfirm() != null) && _messageContainer.getCommandContactConfirm().canExecute(null)) {
            // Each button is placed one margin below the previous block.
            y += space;

            _buttonContactConfirm = baseViewCreateButtonWithText(R.string.UserContactConfirm);
            _viewContent.addView(_buttonContactConfirm);
            _buttonContactConfirm.setFrame(new Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, _buttonContactConfirm.getFrame().height()));
            y = _buttonContactConfirm.getFrame().bottom();
        }

        // Add button to export contact.
        if ((_messageContainer.getCommandContactVCard() != null) && _messageContainer.getCommandContactVCard().canExecute(null)) {
            y += space;

            _buttonContactVCard = baseViewCreateButtonWithText(R.string.UserContactVCard);
            _viewContent.addView(_buttonContactVCard);
            _buttonContactVCard.setFrame(new Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, _buttonContactVCard.getFrame().height()));
            y = _buttonContactVCard.getFrame().bottom();
        }

        // Expand template to container size
        y += Styles.marginDefault();
        viewFrame = _viewContent.getFrame();
        viewFrame.size.height = y;
        _viewContent.setFrame(viewFrame);
        if ((_barSocial != null) && (_barSocial.getVisibility() == VISIBLE)) {
            y += _barSocial.getFrame().size.height;
        }

        Rect templateFrame = getFrame();
        // Own messages are shifted right and others sit at the left margin, matching the narrowed
        // width set above.
        templateFrame.origin.x = isMyMessage() ? (Styles.marginDefault() * 3) : Styles.marginDefault();
        templateFrame.size.height = y;
        setFrame(templateFrame);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()  {
        return false;
    }
}
