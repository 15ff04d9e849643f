/*
 * Supplies the timeline entry for a user container. The icon is the user's photo loaded from its
 * local file path, or the bundled default user icon when there is no photo or the file is absent.
 * The user's job and company metadata become the two subtitles. Title and the remaining entry
 * content come from the base timeline template.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.content.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

public class ContainerTimelineUserTemplate extends ContainerTimelineBaseTemplate {
    private ContainerUser _userContainer;

    // MARK: - Initialization

    public ContainerTimelineUserTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // MARK: - Container Template

    @Override
    protected void initialize(Object item) {
        super.initialize(item);

        // The item is cast without a check, so this template only works for ContainerUser items;
        // initialize must run before the getters below.
        _userContainer = (ContainerUser)item;
    }

    // MARK: - Timeline Template

    @Override
    protected Bitmap timelineBaseTemplateGetIcon() {
        ContentResource photoResource = _userContainer.getPhoto();

        if (photoResource != null && photoResource.getValue() != null) {
            File file = new File(photoResource.getValue());
            if (file.exists()) {
                // Scaled to the icon view's layout size, which must already be set.
                return Styles.getBitmapFromFile(file, CustomView.Rect.fromLayoutParams(_imageViewIcon.getLayoutParams()).size);
            }
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default);
        return bitmapDrawable.getBitmap();
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle1() {
        return _userContainer.getValueForMetadata(Users.MetadataJob);
    }

    @Override
    protected String timelineBaseTemplateGetSubtitle2() {
        return _userContainer.getValueForMetadata(Users.MetadataCompany);
    }
}
