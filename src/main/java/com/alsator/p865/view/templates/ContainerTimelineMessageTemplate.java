/*
 * Supplies the content of one timeline entry built from a message container: the sender's photo as
 * the icon, the sender's title, job and company as the title and subtitles, the message's
 * visibility time as the date, the attached resource as the image, and the message text. The base
 * timeline template calls each getter. Each getter reads from the container that initialize
 * stores, so initialize must run before any of them. Every message-dependent getter tolerates a
 * missing message by returning 0 or null.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.content.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.RequestMessage;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import java.io.File;

public class ContainerTimelineMessageTemplate extends ContainerTimelineBaseTemplate {
    private ContainerMessage _messageContainer;

    // MARK: - Initialization

    public ContainerTimelineMessageTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // MARK: - Container Template

    @Override
    protected void initialize(Object item) {
        super.initialize(item);

        // The item is cast without a check, so this template only works for ContainerMessage
        // items.
        _messageContainer = (ContainerMessage)item;
    }

    // MARK: - Timeline Template

    @Override
    protected Bitmap timelineBaseTemplateGetIcon() {
        // The photo's value is used as a local file path. A missing resource, a null path or a
        // file that isn't on disk all fall through to the bundled default user icon.
        ContentResource photoResource = _messageContainer.getSender().getPhoto();

        if (photoResource != null && photoResource.getValue() != null) {
            File file = new File(photoResource.getValue());
            if (file.exists()) {
                // The bitmap is scaled to the size of the icon view's layout params, so the icon
                // view must already have its layout params set when this runs.
                return Styles.getBitmapFromFile(file, CustomView.Rect.fromLayoutParams(_imageViewIcon.getLayoutParams()).size);
            }
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default);
        return bitmapDrawable.getBitmap();
    }

    @Override
    protected String timelineBaseTemplateGetTitle() {
        return _messageContainer.getSender().getTitle();
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle1() {
        return _messageContainer.getSender().getValueForMetadata(Users.MetadataJob);
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle2() {
        return _messageContainer.getSender().getValueForMetadata(Users.MetadataCompany);
    }

    @Override
    protected int timelineBaseTemplateGetDate() {
        // Returns 0 when the container holds no message.
        return _messageContainer.getMessage() != null ? _messageContainer.getMessage().getVisibleFrom() : 0;
    }

    @Override
    protected CustomView.Size timelineBaseTemplateGetImageSize() {
        RequestMessage.ResponseMessage message = _messageContainer.getMessage();
        CustomView.Size resultImageSize = null;
        // Returns null both when there is no message and when the message has no resource, and the
        // caller gets no size in either case.
        FTResponseResource resultImage = message != null ? _messageContainer.getMessage().getResource() : null;

        if (resultImage != null) {
            // The size comes from the resource's pixel dimensions rather than from the decoded
            // file. The size can therefore be known before the image file exists locally.
            resultImageSize = new CustomView.Size(resultImage.getPixelWidth().intValue(), resultImage.getPixelHeight().intValue());
        }

        return resultImageSize;
    }

    @Override
    protected Bitmap timelineBaseTemplateGetImage() {
        FTResponseResource resultImage = _messageContainer.getMessage() != null ? _messageContainer.getMessage().getResource() : null;

        // The resource hash serves as the local file path. Null is returned when the file isn't on
        // disk yet, and unlike the icon there is no fallback image.
        if (resultImage != null && resultImage.getHash() != null) {
            File file = new File(resultImage.getHash());
            if (file.exists()) {
                return Styles.getBitmapFromFile(file, CustomView.Rect.fromLayoutParams(_imageViewResource.getLayoutParams()).size);
            }
        }

        return null;
    }

    @Override
    protected String timelineBaseTemplateGetText() {
        return _messageContainer.getMessage() != null ? _messageContainer.getMessage().getText() : null;
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar() {
        return false;
    }
}
