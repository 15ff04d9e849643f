/*
 * Builds a screen for editing one message: a photo preview, capture, gallery and remove buttons, a
 * multi-line text field, and save and delete buttons, all stacked vertically inside _viewContent.
 * loadView creates the controls, initialize keeps the typed container, and load copies the message
 * text into the field before refreshing button states. baseTemplateUpdateLayout restacks
 * everything from top to bottom with a running offset, and shows the preview only when a newly
 * picked file or the message's stored resource exists. Typing writes back into the message, a
 * picked resource becomes the pending photo and triggers a relayout, and "isLoading" property
 * events from the container refresh the buttons.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessageEdit;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerMessageEditTemplate extends ContainerBaseResourcesTemplate {

    /**
     * Typed view of the container passed to initialize; every other method here reads the message
     * and commands through it.
     */
    private ContainerMessageEdit _messageContainer;
    private ImageView _viewPhoto;
    private CustomButton _buttonPhotoCapture;
    private CustomButton _buttonPhotoGallery;
    private CustomButton _buttonPhotoRemove;
    private EditText _viewText;
    private CustomButton _buttonSave;
    private CustomButton _buttonDelete;


    //Construct
    public ContainerMessageEditTemplate(ContainerBase container, Context context) {
        super(container, context);
    }


    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        _messageContainer = (ContainerMessageEdit) container;
    }


    @Override
    protected void updateState() {
        super.updateState();

        // Each control is null-checked, so this method works whether or not loadView has created
        // the buttons yet.
        if (_buttonPhotoCapture != null) {
            _buttonPhotoCapture.setEnabled(!_messageContainer.getIsLoading());
            _buttonPhotoCapture.setIsBusy(_messageContainer.getIsLoading());
        }
        if (_buttonPhotoGallery != null) {
            _buttonPhotoGallery.setEnabled(!_messageContainer.getIsLoading());
            _buttonPhotoGallery.setIsBusy(_messageContainer.getIsLoading());
        }
        if (_buttonPhotoRemove != null) {
            // Remove is enabled only when nothing is loading and there is something to remove,
            // either a newly picked file or a resource already stored on the message.
            _buttonPhotoRemove.setEnabled(!_messageContainer.getIsLoading() &&
                    (_messageContainer.getPhotoImage() != null || _messageContainer.getMessage().getResource() != null));
            _buttonPhotoRemove.setIsBusy(_messageContainer.getIsLoading());
        }
        if (_buttonSave != null) {
            // Save and delete take their enabled state from their commands' canExecute, while the
            // busy flag of every button follows the loading state.
            _buttonSave.setEnabled(_messageContainer.getCommandSave().canExecute(null));
            _buttonSave.setIsBusy(_messageContainer.getIsLoading());
        }
        if (_buttonDelete != null) {
            _buttonDelete.setEnabled(_messageContainer.getCommandDelete().canExecute(null));
            _buttonDelete.setIsBusy(_messageContainer.getIsLoading());
        }
    }


    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        // Capture passes action 1 and gallery passes action 2 to the base resource selection; the
        // chosen file arrives later in baseResourcesTemplateDidSelectResource.
        if (button == _buttonPhotoCapture) {
            baseResourcesTemplateSelectResourceWithAction(1);
        } else if (button == _buttonPhotoGallery) {
            baseResourcesTemplateSelectResourceWithAction(2);
        } else if (button == _buttonPhotoRemove) {
            // Both photo sources are cleared, so photoVisible is false in the relayout and the
            // preview and remove button are hidden.
            _messageContainer.getMessage().setResource(null);
            _messageContainer.setPhotoImage(null);
            baseTemplateUpdateLayout();
        } else if (button == _buttonSave) {
            _messageContainer.getCommandSave().execute(null);
        } else if (button == _buttonDelete) {
            _messageContainer.getCommandDelete().execute(null);
        }
    }


    @Override
    protected void baseTemplateUpdateLayout() {
        super.baseTemplateUpdateLayout();

        // y is the running top offset; each placed view moves it to that view's bottom plus one
        // default margin.
        int y = Styles.marginDefault();
        boolean photoVisible;
        CustomView.Rect frame;

        //ViewPhoto
        _viewPhoto.setVisibility(View.GONE);
        _viewPhoto.setImageResource(android.R.color.transparent);
        photoVisible = (_messageContainer.getPhotoImage() != null ||
                _messageContainer.getMessage().getResource() != null);
        if (photoVisible) {
            // The frame is made square (height = width) only so the decoder gets a width-by-width
            // target size; the height is then reset and recomputed from the bitmap's aspect ratio.
            // For example, width 600 and a 1200×900 bitmap give 600 / 1200 × 900 = 450. A null or
            // zero-width bitmap leaves the height at 0.
            frame = new CustomView.Rect(Styles.marginDefault(), y,
                    _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
            frame.size.height = frame.width();
            Bitmap bitmap = null;
            // A newly picked file takes precedence over the stored resource, which is loaded by
            // its hash.
            if (_messageContainer.getPhotoImage() != null) {
                bitmap = Styles.getBitmapFromFile(_messageContainer.getPhotoImage(), frame.size);
            } else //noinspection ConstantConditions
                if (_messageContainer.getMessage().getResource() != null) {
                    bitmap = Styles.getBitmapFromFile(_messageContainer.getMessage().getResource().getHash(), frame.size);
                }
            frame.size.height = 0;
            if (bitmap != null && bitmap.getWidth() > 0) {
                frame.size.height = (int) (((float) frame.size.width) / bitmap.getWidth() * bitmap.getHeight());
            }
            _viewPhoto.setLayoutParams(frame.toLayoutParams());
            _viewPhoto.setImageBitmap(bitmap);
            _viewPhoto.setVisibility(View.VISIBLE);
            y = frame.bottom() + Styles.marginDefault();
        }

        //ButtonPhotoCapture
        _buttonPhotoCapture.setFrame(_buttonPhotoCapture.getBounds().offset(_buttonPhotoCapture.getFrame().left(), y));
        y = _buttonPhotoCapture.getFrame().bottom() + Styles.marginDefault();

        //ButtonPhotoGallery
        _buttonPhotoGallery.setFrame(_buttonPhotoGallery.getBounds().offset(_buttonPhotoGallery.getFrame().left(), y));
        y = _buttonPhotoGallery.getFrame().bottom() + Styles.marginDefault();

        //ButtonPhotoRemove
        _buttonPhotoRemove.setVisibility(photoVisible ? View.VISIBLE : View.GONE);
        if (_buttonPhotoRemove.getVisibility() == View.VISIBLE) {
            _buttonPhotoRemove.setFrame(_buttonPhotoRemove.getBounds().offset(_buttonPhotoRemove.getFrame().left(), y));
            y = _buttonPhotoRemove.getFrame().bottom() + Styles.marginDefault();
        }

        //ViewText
        frame = new CustomView.Rect(Styles.marginDefault(), y,
                _viewContent.getBounds().width() - Styles.marginDefault() * 2,
                _viewText.getLayoutParams().height);
        _viewText.setLayoutParams(frame.toLayoutParams());
        y = frame.bottom() + Styles.marginDefault();

        //ButtonSave
        _buttonSave.setFrame(_buttonSave.getBounds().offset(_buttonSave.getFrame().left(), y));
        y = _buttonSave.getFrame().bottom() + Styles.marginDefault();

        //ButtonDelete
        _buttonDelete.setFrame(_buttonDelete.getBounds().offset(_buttonDelete.getFrame().left(), y));
        // No margin is added after the last button here; the bottom margin is added to the content
        // height below.
        y = _buttonDelete.getFrame().bottom();

        //Content
        CustomView.Rect contentFrame = _viewContent.getFrame();
        contentFrame.size.height = y;
        contentFrame.size.height+= Styles.marginDefault();
        _viewContent.setFrame(contentFrame);

        super.baseTemplateUpdateLayout();
    }


    @Override
    public void load() {
        super.load();

        // The text is pushed into the field once at load; after that the field drives the message
        // through afterTextChanged.
        customViewSetTextToTextField(_viewText, _messageContainer.getMessage().getText());

        updateState();
    }


    @Override
    protected void loadView() {
        super.loadView();

        _viewPhoto = new ImageView(getContext());
        _viewContent.addView(_viewPhoto);

        _buttonPhotoCapture = baseViewCreateButtonWithText(R.string.MessageEditButtonPhotoCapture);
        _viewContent.addView(_buttonPhotoCapture);

        _buttonPhotoGallery = baseViewCreateButtonWithText(R.string.MessageEditButtonPhotoGallery);
        _viewContent.addView(_buttonPhotoGallery);

        _buttonPhotoRemove = baseViewCreateButtonWithText(R.string.MessageEditButtonPhotoRemove);
        _viewContent.addView(_buttonPhotoRemove);

        _viewText = baseTemplateCreateTextField();
        _viewContent.addView(_viewText);
        // Only the height matters at this point; position and width are set in
        // baseTemplateUpdateLayout.
        _viewText.setLayoutParams(new CustomView.Rect(0, 0, 0,
                Styles.heightDefault1() * 2).toLayoutParams());
        _viewText.setSingleLine(false);
        _viewText.setGravity(Gravity.TOP);
        _viewText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        _viewText.setPadding(Styles.marginDefault(), Styles.marginDefault(),
                Styles.marginDefault(), Styles.marginDefault());

        _buttonSave = baseViewCreateButtonWithText(R.string.MessageEditButtonSave);
        _viewContent.addView(_buttonSave);

        _buttonDelete = baseViewCreateButtonWithText(R.string.MessageEditButtonDelete);
        _viewContent.addView(_buttonDelete);
    }


    @Override
    protected void baseResourcesTemplateDidSelectResource(File file) {
        // The chosen file becomes the pending photo. The relayout shows the preview and remove
        // button, and updateState then enables remove.
        _messageContainer.setPhotoImage(file);

        baseTemplateUpdateLayout();

        updateState();
    }


    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);

        // Only edits in this field are copied into the message, and the button states are then
        // re-evaluated.
        if (_textFieldCurrent == _viewText) {
            _messageContainer.getMessage().setText(editable.toString());

            updateState();
        }
    }


    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        // Only "isLoading" changes from this screen's own container refresh the buttons.
        if (event.getSource() == _messageContainer) {
            if (event.getPropertyName().equals("isLoading")) {
                updateState();
            }
        }
    }


    @Override
    protected String baseTemplateGetNavigtionTitle() {
        return "";
    }
}
