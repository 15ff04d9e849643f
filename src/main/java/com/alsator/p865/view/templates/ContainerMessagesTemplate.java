/*
 * Shows a container's messages as a scrolling list with a bottom bar above the tab bar that holds
 * a photo button, a multi-line message field and a post button. The scroll area is shortened by
 * the bar's height. The draft text and image live in the container. Field edits go to setText, and
 * the "text", "image" and "isLoading" property events flow back through updateState and
 * updateImage. The photo button opens a picker dialog through the container's dialog command, and
 * a selection in that dialog starts the base resource selection, whose file is stored as the
 * container image. When messagesTemplateIsSortedASC is true, which is the default, each layout
 * scrolls the list to its bottom, and showing or hiding the keyboard moves the bar.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;

public class ContainerMessagesTemplate extends ContainerFolderTemplate {

    /**
     * Typed view of the container passed to initialize, used for the draft text, image, loading
     * flag and commands.
     */
    private ContainerMessages _messagesContainer;

    private CustomView _barFunctions;
    protected CustomTextField _textViewMessage;
    private CustomButton _buttonResource;
    protected CustomButton _buttonPost;


    //Construct
    public ContainerMessagesTemplate(ContainerBase container, Context context) {
        super(container, context);
    }


    @Override
    protected void initialize(Object container) {
        super.initialize(container);
        _messagesContainer = (ContainerMessages) container;
    }


    @Override
    protected void updateState() {
        super.updateState();

        if (_textViewMessage != null) {
            // Empty strings count as null on both sides, so "" and null are not treated as
            // different. The field is set only when the texts really differ, which keeps
            // updateState from resetting the field on every call while the user types.
            String fieldText = _textViewMessage.getText().toString();
            String containerText = _messagesContainer.getText();
            if (fieldText != null && fieldText.equals("")) fieldText = null;
            if (containerText != null && containerText.equals("")) containerText = null;
            if (!TextUtils.equals(containerText, fieldText)) {
                _textViewMessage.setText(containerText);
            }
        }

        if (_buttonPost != null) {
            _buttonPost.setEnabled(_messagesContainer.getCommandSubmit().canExecute(null));
            _buttonPost.setIsBusy(_messagesContainer.getIsLoading());
        }
        if (_buttonResource != null) {
            _buttonResource.setEnabled(!_messagesContainer.getIsLoading());
            _buttonResource.setIsBusy(_messagesContainer.getIsLoading());
        }
    }


    /**
     * Uses the container's image, decoded to the button's size, as the button background when the
     * file exists. It falls back to the button_photo drawable when there is no image, the file is
     * missing or decoding returns null.
     */
    private void updateImage() {
        if (_buttonResource == null) {
            return;
        }

        Bitmap bitmap = null;
        if (_messagesContainer.getImage() != null &&
                _messagesContainer.getImage().exists()) {
            bitmap = Styles.getBitmapFromFile(_messagesContainer.getImage(), _buttonResource.getBounds().size);
        }
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_photo)).getBitmap();
        }
        _buttonResource.setBackgroundImage(bitmap);
    }


    @Override
    protected void buttonClicked(View button) {
        // Clicks are ignored entirely while loading, before the base class sees them.
        if (_messagesContainer.getIsLoading()) {
            return;
        }

        super.buttonClicked(button);

        if (button == _buttonPost) {
            _messagesContainer.getCommandSubmit().execute(null);
        } else if (button == _buttonResource) {
            //Dialog
            ArrayList<DialogPickerListItem> items = new ArrayList<>();
            items.add(new DialogPickerListItem(getContext().getResources().getString(R.string.MessagesPhotoCapture), 1));
            items.add(new DialogPickerListItem(getContext().getResources().getString(R.string.MessagesPhotoGallery), 2));
            DialogPickerList dialog = new DialogPickerList(items, null);
            // The listener and context, which is the clicked button, are attached only after the
            // command accepts the dialog.
            if (!_messagesContainer.getCommandDialog().canExecute(dialog)) {
                return;
            }
            dialog.setListener(this);
            dialog.setContext(button);
            _messagesContainer.getCommandDialog().execute(dialog);
        }
    }


    @Override
    public void load() {
        super.load();

        // This template listens to the submit command between load and unload.
        if (_messagesContainer.getCommandSubmit() != null) {
            _messagesContainer.getCommandSubmit().setListener(this);
        }

        updateState();
        // Runs after updateState so any image already on the container is shown on the button.
        updateImage();
    }


    @Override
    public void show() {
        super.show();

        // The keyboard opens automatically only when the list has no messages yet.
        if (_textViewMessage != null && _messagesContainer.getChildren().size() == 0) {
            baseTemplateKeyboardShow(_textViewMessage);
        }
    }


    @Override
    public void unload() {
        super.unload();

        _messagesContainer.getCommandSubmit().setListener(null);
    }


    @Override
    protected void loadView() {
        super.loadView();

        messagesTemplateLoadBarFunctions();
    }


    protected void messagesTemplateLoadBarFunctions() {
        //BarFunctions
        addView(_barFunctions = new CustomView(getContext()));
        // The bar is 1.5 × heightDefault1 tall, spans the full width and sits directly above the
        // tab bar.
        int height = (int) (Styles.heightDefault1() * 1.5);

        _barFunctions.setFrame(new CustomView.Rect(0, _barTab.getFrame().top() - height,
                getBounds().size.width, height));
        _barFunctions.setBackgroundColor(Styles.colorBackgroundDefault());

        //BarSeparator
        CustomView separator = new CustomView(getContext());
        _barFunctions.addView(separator);
        separator.setLayoutParams(new CustomView.Rect(0, 0,
                _barFunctions.getBounds().size.width, Styles.marginSeparator()).toLayoutParams());
        separator.setBackgroundColor(Styles.colorSeparator());

        //ButtonResource
        _buttonResource = baseViewCreateButtonWithImage(R.drawable.button_photo);
        _barFunctions.addView(_buttonResource);
        _buttonResource.getBusyIndicator().setStyle(2);
        // The photo button is placed one margin from the left and centred vertically in the bar.
        _buttonResource.setCenter(new CustomView.Point(
                Styles.marginDefault() + _buttonResource.getFrame().width() / 2,
                _barFunctions.getBounds().height() / 2));

        //ButtonPost
        _buttonPost = baseViewCreateButtonWithText(messagesTemplateButtonPostTitle());
        _barFunctions.addView(_buttonPost);
        _buttonPost.getBusyIndicator().setStyle(2);
        _buttonPost.setBackgroundColor(Color.TRANSPARENT);
        _buttonPost.getTextLabel().setTextColor(Styles.colorTextDefault());
        _buttonPost.getTextLabel().setTypeface(Styles.fontMedium());
        // After sizing to its title, the button's bounds are inset by the negative default margin,
        // and the button is then right-aligned one margin from the bar's edge.
        _buttonPost.sizeToFit();
        _buttonPost.setFrame(_buttonPost.getBounds().inset(new CustomView.Size(-Styles.marginDefault(),
                -Styles.marginDefault())));
        _buttonPost.setCenter(new CustomView.Point(_barFunctions.getBounds().width() -
                _buttonPost.getFrame().width() / 2 - Styles.marginDefault(), _barFunctions.getFrame().height() / 2));

        //TextFieldMessage
        _textViewMessage = baseTemplateCreateTextField();
        _barFunctions.addView(_textViewMessage);
        _textViewMessage.setSingleLine(false);
        // The field fills the gap between the photo button and the post button, with one margin on
        // each side, and its height is the bar's height minus two margins. For example, a photo
        // button right edge of 60, a post button left edge of 300 and a margin of 8 give x 68 and
        // width 300 − 60 − 16 = 224.
        _textViewMessage.setLayoutParams(new CustomView.Rect(
                _buttonResource.getFrame().right() + Styles.marginDefault(),
                Styles.marginDefault(),
                _buttonPost.getFrame().left() -
                        _buttonResource.getFrame().right() - Styles.marginDefault() * 2,
                _barFunctions.getBounds().height() - Styles.marginDefault() * 2).toLayoutParams());
        _textViewMessage.setHint(R.string.MessagesYourMessage);
        _textViewMessage.setGravity(Gravity.TOP);
        _textViewMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        //ScrollLayout
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _viewScroll.getLayoutParams();
        params.height-= _barFunctions.getFrame().height();
        _viewScroll.setLayoutParams(params);
    }


    @Override
    protected void folderTemplateUpdateLayout() {
        super.folderTemplateUpdateLayout();

        // Only ascending lists are scrolled to the bottom; otherwise the base layout is left as it
        // is.
        if (!messagesTemplateIsSortedASC()) {
            return;
        }

        final ContainerMessagesTemplate template = this;
        // The scroll listener is detached during these programmatic scrolls and reattached only in
        // the second posted runnable. The content height is temporarily set to Integer.MAX_VALUE
        // so the scroll to MAX_VALUE can reach the end. The child views are then updated at that
        // position, the scroll is set to the content's resulting bottom, and one more post updates
        // the children again after that scroll.
        _viewScroll.setListener(null);
        CustomView.Rect frame = _viewContent.getFrame();
        frame.size.height = Integer.MAX_VALUE;
        _viewContent.setFrame(frame);
        _viewScroll.post(new Runnable() {
            @Override
            public void run() {
                _viewScroll.setScrollY(Integer.MAX_VALUE);
                folderTemplateUpdateChildrenViews();
                _viewScroll.setScrollY(_viewContent.getFrame().bottom());

                _viewScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        folderTemplateUpdateChildrenViews();
                        _viewScroll.setListener(template);
                    }
                });
            }
        });
    }


    @Override
    protected Object folderTemplateViewForChild(Object child) {
        return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
    }


    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        // Every child except the last gets a default margin after it; the last child, or any child
        // when the list is empty, uses the base margin.
        if (_children.size() > 0 && child != _children.get(_children.size() - 1)) {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginAfterChild(child);
    }


    @Override
    protected void baseResourcesTemplateDidSelectResource(File file) {
        // Clearing first means setting the file always follows a null value, even when the same
        // file is picked again.
        _messagesContainer.setImage(null);
        _messagesContainer.setImage(file);
    }


    @Override
    protected String baseTemplateGetNavigtionTitle() {
        return getContext().getResources().getString(R.string.MessagesNavigationTitle);
    }


    @Override
    public void baseViewKeyboardDidShowWithHeight(int height) {
        super.baseViewKeyboardDidShowWithHeight(height);

        if (_barFunctions != null) {
            CustomView.Rect frame = _barFunctions.getFrame();
            // The bar's bottom is placed at the keyboard's top: y = view height − keyboard height
            // − bar height, for example 1000 − 400 − 90 = 510.
            frame.origin.y = getBounds().height() - height - frame.height();
            _barFunctions.setFrame(frame);
        }
    }


    @Override
    public void baseViewKeyboardDidHideWithHeight(int height) {
        super.baseViewKeyboardDidHideWithHeight(height);

        if (_barFunctions != null) {
            CustomView.Rect frame = _barFunctions.getFrame();
            // With the keyboard hidden, the bar goes back to sitting directly above the tab bar.
            frame.origin.y = getBounds().height() - _barTab.getFrame().height() - frame.height();
            _barFunctions.setFrame(frame);
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        //Test if source is current
        if (event.getSource() == _messagesContainer) {
            if (event.getPropertyName().equals("text")) {
                updateState();
            } else if (event.getPropertyName().equals("image")) {
                updateState();
                updateImage();
            } else if (event.getPropertyName().equals("isLoading")) {
                updateState();
            }
        } else //Test if DialogPickerList
            if (event.getSource() instanceof DialogPickerList &&
                    event.getPropertyName().equals("state")) {
                DialogPickerList dialog = (DialogPickerList) event.getSource();
                if (dialog.getState() == 3) {
                    baseResourcesTemplateSelectResourceWithAction((Integer) dialog.getSelectedItem().getValue());
                }
                if (dialog.getState() == 3 ||
                        dialog.getState() == 5) {
                    dialog.getCommandClose().execute(null);
                }
            }
    }


    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);

        // Only edits in the message field update the container's draft text.
        if (_textFieldCurrent == _textViewMessage) {
            _messagesContainer.setText(editable.toString());
        }
    }


    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }


    /**
     * Subclasses can override this to change the post button title, which is read once when the
     * bar is built.
     */
    protected int messagesTemplateButtonPostTitle() {
        return R.string.MessagesPost;
    }


    /**
     * Overriding this to return false skips the scroll-to-bottom in folderTemplateUpdateLayout.
     */
    protected boolean messagesTemplateIsSortedASC() {
        return true;
    }
}
