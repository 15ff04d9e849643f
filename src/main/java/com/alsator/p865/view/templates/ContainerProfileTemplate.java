/*
 * Builds and runs a profile editing screen inside a scrolling content view: a user header with
 * photo buttons, a confirmation checkbox and a messages switch, a privacy label, text fields for
 * selected metadata, a block of questions, and save and logout buttons. loadView stacks each new
 * view below the current last child of _viewContent, but for questions it only creates relation
 * records; updateQuestions later builds, shows or hides the question views and moves the buttons
 * below them. updateState copies the container's values into the controls, detaching this listener
 * while it writes so the writes are not sent back. User edits go the other way through
 * afterTextChanged, onCheckedChanged and buttonClicked into the container, and propertyChange
 * reruns updateState or updateQuestions when the container reports a change.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Questions;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Platform checkboxes report here through OnCheckedChangeListener, while text edits and clicks
 * arrive through the base template's afterTextChanged and buttonClicked overrides.
 */
public class ContainerProfileTemplate extends ContainerBaseResourcesTemplate implements CompoundButton.OnCheckedChangeListener {

    private ContainerProfile _profileContainer;
    /**
     * Metadata text fields, each tagged with its Integer metadata id. updateQuestions starts the
     * question block below the last field, so at least one must exist by then.
     */
    private ArrayList<CustomTextField> _metadataTextFields;
    /**
     * Checkboxes bound to a metadata id through their tag, with values stored as "1" or "0". The
     * confirmation checkbox is not in this list.
     */
    private ArrayList<CheckBox> _metadataSwitches;
    private CheckBox _checkboxConfirmation;
    private CustomButton _buttonPhotoCapture;
    private CustomButton _buttonPhotoGallery;
    private CustomButton _buttonPhotoRemove;
    private UserHeaderView _viewUserHeader;
    private CustomButton _buttonSave;
    private CustomButton _buttonLogout;
    /**
     * One relation per container question, in container order. Each relation's views stay null
     * until the question first becomes visible.
     */
    private ArrayList<QuestionAnswerRelation> _questionAnswerRelations;
    /**
     * Marker tag placed on separators. createLabelWithText compares a view's tag with it to add
     * extra space below a separator.
     */
    private Object ViewTagSeparator;
    private int SeparatorMargin;
    /**
     * Separator above the questions. updateQuestions hides it when no question is visible.
     */
    CustomView _viewSeparatorQuestions;
    /**
     * Label whose clicks buttonClicked sends to the privacy command before the base class sees
     * them.
     */
    private TextView _labelPrivacy;

    /**
     * Links one question to its container view, its label and its answer controls. addQuestion
     * fills these the first time updateQuestions finds the question visible.
     */
    private class QuestionAnswerRelation {
        private ContainerUser.QuestionBase _question;

        public ContainerUser.QuestionBase getQuestion() {
            return _question;
        }

        public void setQuestion(ContainerUser.QuestionBase question) {
            _question = question;
        }

        private CustomView _viewQuestion;

        public CustomView getViewQuestion() {
            return _viewQuestion;
        }

        public void setViewQuestion(CustomView viewQuestion) {
            _viewQuestion = viewQuestion;
        }

        private TextView _labelQuestion;

        public TextView getLabelQuestion() {
            return _labelQuestion;
        }

        public void setLabelQuestion(TextView labelQuestion) {
            _labelQuestion = labelQuestion;
        }

        /**
         * For select questions, index i matches question.getAnswers().get(i). For input questions
         * it holds one text field. For date-time and text questions it stays empty.
         */
        private ArrayList<View> _viewsAnswers;

        public ArrayList<View> getViewsAnswers() {
            return _viewsAnswers;
        }

        public void setViewsAnswers(ArrayList<View> viewsAnswers) {
            _viewsAnswers = viewsAnswers;
        }
    }

    public ContainerProfileTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void initialize(Object object) {
        super.initialize(object);

        _profileContainer = (ContainerProfile)object;
        _metadataTextFields = new ArrayList<>();
        _metadataSwitches = new ArrayList<>();
        _questionAnswerRelations = new ArrayList<>();
        ViewTagSeparator = new Object();
        SeparatorMargin = Styles.marginDefault() * 3;
    }

    @Override
    protected void updateState() {
        super.updateState();

        // Photo buttons are disabled and shown busy while the container loads. The remove button
        // also needs its command to allow execution.
        this._viewUserHeader.setPhoto(this._profileContainer.getPhotoImage());

        _buttonPhotoCapture.setEnabled(!_profileContainer.getIsLoading());
        _buttonPhotoCapture.setIsBusy(_profileContainer.getIsLoading());
        _buttonPhotoGallery.setEnabled(!_profileContainer.getIsLoading());
        _buttonPhotoGallery.setIsBusy(_profileContainer.getIsLoading());
        _buttonPhotoRemove.setEnabled(!_profileContainer.getIsLoading() && _profileContainer.getCommandPhotoRemove().canExecute(null));
        _buttonPhotoRemove.setIsBusy(_profileContainer.getIsLoading());

        // Null and "" are treated alike, so an empty field is not rewritten for a null value. Text
        // is only written when it differs, and this watcher is removed during the write so
        // afterTextChanged does not store it back into the container.
        for (CustomTextField customTextField : _metadataTextFields) {
            String fieldText = customTextField.getText().toString();
            // The tag is the Integer metadata id set in createTextFieldWithMetadata.
            int id = (int)customTextField.getTag();
            String metadataText = _profileContainer.getValueForMetadata(id);

            if (fieldText != null) {
                if (fieldText.equals("")) {
                    fieldText = null;
                }
            }
            if (metadataText != null) {
                if (metadataText.equals("")) {
                    metadataText = null;
                }
            }

            if (!TextUtils.equals(fieldText, metadataText)) {
                customTextField.removeTextChangedListener(this);
                customTextField.setText(metadataText);
                customTextField.addTextChangedListener(this);
            }
            customTextField.setEnabled(!_profileContainer.getIsLoading());
        }

        // The listener is detached during setChecked so onCheckedChanged does not fire. Otherwise
        // it would write isConfirmed back and possibly reset the messages metadata.
        _checkboxConfirmation.setOnCheckedChangeListener(null);
        _checkboxConfirmation.setChecked(_profileContainer.getIsConfirmed());
        _checkboxConfirmation.setOnCheckedChangeListener(this);
        _checkboxConfirmation.setEnabled(!_profileContainer.getIsLoading());

        for (CheckBox checkBox : _metadataSwitches) {
            int id = (int)checkBox.getTag();

            checkBox.setOnCheckedChangeListener(null);
            // Only the exact string "1" checks the box; null or any other value leaves it
            // unchecked.
            checkBox.setChecked("1".equals(_profileContainer.getValueForMetadata(id)));
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setEnabled(!_profileContainer.getIsLoading());

            // The messages switch stays disabled while not confirmed, in addition to the loading
            // rule.
            if (id == Users.MetadataIsMessagesEnabled) {
                if (!_profileContainer.getIsConfirmed()) {
                    checkBox.setEnabled(false);
                }
            }
        }

        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            // Questions whose views were never built, or whose type has no answer controls, have
            // nothing to fill.
            if (relation.getViewsAnswers() == null || relation.getViewsAnswers().size() == 0) continue;

            String answer = _profileContainer.getAnswerForQuestion(relation.getQuestion().getIdentifier());

            if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
                List<String> selectedAnswerIds = null;

                // selected answer ids are stored joined by "###"
                if (answer != null) {
                    // For example, an answer "a###c" becomes ["a","c"], and checkbox i is selected
                    // when answer i's identifier is in that list. A null answer selects none.
                    selectedAnswerIds = Arrays.asList(answer.split("###"));
                } else {
                    selectedAnswerIds = new ArrayList<>();
                }

                for (int i = 0; i < relation.getViewsAnswers().size(); i++) {
                    CustomCheckbox checkbox = (CustomCheckbox)relation.getViewsAnswers().get(i);
                    ContainerUser.QuestionAnswer questionAnswer = ((ContainerUser.QuestionSelect) relation.getQuestion()).getAnswers().get(i);

                    checkbox.setSelected(selectedAnswerIds != null && selectedAnswerIds.contains(questionAnswer.getIdentifier()));
                }
            } else if (relation.getQuestion() instanceof ContainerUser.QuestionDateTime) {

            } else if (relation.getQuestion() instanceof ContainerUser.QuestionInput) {
                ContainerUser.QuestionInput question = (ContainerUser.QuestionInput)relation.getQuestion();

                // Only Single and Multi input types are filled here, from the first answer view.
                if (question.getType() == Questions.inputTypes.Single || question.getType() == Questions.inputTypes.Multi) {
                    customViewSetTextToTextField((CustomTextField) relation.getViewsAnswers().get(0), answer);
                }
            }
        }

        // Save's enabled state comes from its command alone; loading only shows it as busy.
        _buttonSave.setEnabled(_profileContainer.getCommandSave().canExecute(null));
        _buttonSave.setIsBusy(_profileContainer.getIsLoading());

        // The logout button exists only when the container had a logout command during loadView.
        if (_buttonLogout != null) {
            _buttonLogout.setEnabled(_profileContainer.getCommandLogout().canExecute(null));
            _buttonLogout.setIsBusy(_profileContainer.getIsLoading());
        }
    }

    @Override
    protected void buttonClicked(View button) {
        // The privacy label is handled and returned before super, so the base class never receives
        // this click.
        if (button == _labelPrivacy) {
            _profileContainer.getCommandPrivacy().execute(null);
            return;
        }

        super.buttonClicked(button);

        if (button == _buttonPhotoCapture) {
            // The capture button passes action 1 and the gallery button action 2 to the base
            // resources template. The chosen file comes back through
            // baseResourcesTemplateDidSelectResource.
            baseResourcesTemplateSelectResourceWithAction(1);
        } else if (button == _buttonPhotoGallery) {
            baseResourcesTemplateSelectResourceWithAction(2);
        } else if (button == _buttonPhotoRemove) {
            _profileContainer.getCommandPhotoRemove().execute(null);
        } else if (button == _buttonSave) {
            // Saving runs only when every visible mandatory question is answered. Otherwise
            // checkMandatoryQuestions has already marked the labels and scrolled.
            if (checkMandatoryQuestions()) {
                _profileContainer.getCommandSave().execute(null);
            }
        } else if (button == _buttonLogout) {
            _profileContainer.getCommandLogout().execute(null);
        } else {
            // Any other click is looked up among answer views. The first relation that contains
            // the view handles it, and the loop then stops.
            for (QuestionAnswerRelation relation : _questionAnswerRelations) {
                if (relation.getViewsAnswers() == null) continue;

                if (relation.getViewsAnswers().contains(button)) {
                    if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
                        ContainerUser.QuestionSelect question = (ContainerUser.QuestionSelect)relation.getQuestion();
                        CustomCheckbox checkbox = (CustomCheckbox)button;

                        // The clicked box toggles first. For a Single select, the loop clears
                        // every other box, so clicking the selected box again leaves none
                        // selected.
                        checkbox.setSelected(!checkbox.isSelected());

                        ArrayList<String> selectedAnswerIds = new ArrayList<>();

                        // Collects the selected identifiers in answer order. For example, ids x, y
                        // and z with y and z selected are stored as "y###z". If none is selected,
                        // null is stored instead of "".
                        for (int i = 0; i < relation.getViewsAnswers().size(); i++) {
                            CustomCheckbox checkboxCurrent = (CustomCheckbox) relation.getViewsAnswers().get(i);

                            if (question.getType() == Questions.selectTypes.Single) {
                                if (checkboxCurrent != checkbox) {
                                    checkboxCurrent.setSelected(false);
                                }
                            }

                            if (checkboxCurrent.isSelected()) {
                                ContainerUser.QuestionAnswer answer = question.getAnswers().get(i);

                                selectedAnswerIds.add(answer.getIdentifier());
                            }
                        }

                        String answerString = null;

                        if (selectedAnswerIds.size() != 0) {
                            answerString = TextUtils.join("###", selectedAnswerIds);
                        }

                        _profileContainer.setAnswerForQuestion(answerString, question.getIdentifier());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Restores the default text color on every built label, undoing the error color from an
     * earlier check.
     */
    private void resetMandatoryQuestions() {
        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            if (relation.getLabelQuestion() == null) continue;

            relation.getLabelQuestion().setTextColor(Styles.colorTextDefault());
        }
    }

    /**
     * Returns true when no visible mandatory question lacks an answer. Otherwise it colors the
     * labels of the unanswered ones, scrolls to the first of them, and returns false.
     */
    private boolean checkMandatoryQuestions() {
        resetMandatoryQuestions();

        if (_questionAnswerRelations.size() == 0) return true;

        View firstViewError = null;

        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            // Hidden and optional questions never block saving.
            if (!relation.getQuestion().getIsVisible()) continue;
            if (!relation.getQuestion().isMandatory()) continue;

            String answer = _profileContainer.getAnswerForQuestion(relation.getQuestion().getIdentifier());

            if (answer == null || answer.length() <= 0) {
                // The result depends only on firstViewError, so an unanswered question counts
                // against saving only when it has a label.
                if (relation.getLabelQuestion() != null) {
                    relation.getLabelQuestion().setTextColor(Styles.colorError());

                    if (firstViewError == null) {
                        firstViewError = relation.getLabelQuestion();
                    }
                }
            }
        }

        if (firstViewError != null) {
            // Adds the top of each view from the label up to, but not including, _viewScroll. For
            // example, a label top of 10 inside a question view at 400 gives 410, assuming the
            // content view sits at 0.
            View viewCurrent = firstViewError;
            int yScrollable = 0;

            while (viewCurrent != _viewScroll) {
                CustomView.Rect rect = CustomView.Rect.fromLayoutParams(viewCurrent.getLayoutParams());

                yScrollable += rect.top();

                viewCurrent = (View)viewCurrent.getParent();
            }

            // Leaves one default margin above the label, then clamps into range. For example, with
            // content height 1000, scroll height 600 and a raw 450, the upper limit 400 applies.
            yScrollable -= Styles.marginDefault();
            if (yScrollable < 0) {
                yScrollable = 0;
            } else if (yScrollable + _viewScroll.getLayoutParams().height > _viewContent.getFrame().height()) {
                yScrollable = _viewContent.getFrame().height() - _viewScroll.getLayoutParams().height;
            }

            _viewScroll.setScrollY(yScrollable);

            return false;
        }

        return true;
    }

    /**
     * Lays out everything from the bottom of the last metadata field downward: the separator, each
     * visible question, save, logout, and then the content height. Question views are built here
     * on first visibility. With no metadata fields, the get call throws.
     */
    private void updateQuestions() {
        resetMandatoryQuestions();

        int y = CustomView.Rect.fromLayoutParams(_metadataTextFields.get(_metadataTextFields.size() - 1).getLayoutParams()).bottom();

        // The separator is hidden first and shown again at the first visible question, so it is
        // placed once with SeparatorMargin on both sides.
        _viewSeparatorQuestions.setVisibility(View.GONE);

        for (QuestionAnswerRelation relation : _questionAnswerRelations) {
            if (relation.getViewQuestion() != null) {
                // Built but hidden questions become GONE and do not advance y.
                relation.getViewQuestion().setVisibility(relation.getQuestion().getIsVisible() ? View.VISIBLE : View.GONE);
            }

            if (!relation.getQuestion().getIsVisible()) continue;

            if (_viewSeparatorQuestions.getVisibility() != View.VISIBLE) {
                _viewSeparatorQuestions.setVisibility(View.VISIBLE);

                y += SeparatorMargin;
                _viewSeparatorQuestions.setFrame(_viewSeparatorQuestions.getBounds().offset(_viewSeparatorQuestions.getFrame().left(), y));
                y += SeparatorMargin;
            }

            if (relation.getViewQuestion() == null) {
                addQuestion(relation);
            }

            // Moves the question view to y while keeping its left edge and size, then advances by
            // its height plus one margin.
            relation.getViewQuestion().setFrame(relation.getViewQuestion().getBounds().offset(
                    relation.getViewQuestion().getFrame().left(),
                    y
            ));
            y += relation.getViewQuestion().getFrame().height();
            y += Styles.marginDefault();
        }
        // Removes the trailing margin after the last question. Example with margin 8 and
        // SeparatorMargin 24: metadata bottom 500 puts the separator at 524. One question of
        // height 100 then sits at 548, y ends at 648, and save goes to 672.
        if (_viewSeparatorQuestions.getVisibility() == View.VISIBLE) {
            y -= Styles.marginDefault();
        }

        y += SeparatorMargin;

        _buttonSave.setFrame(_buttonSave.getBounds().offset(_buttonSave.getFrame().left(), y));
        y = _buttonSave.getFrame().bottom();

        if (_buttonLogout != null) {
            y += Styles.marginDefault();
            _buttonLogout.setFrame(_buttonLogout.getBounds().offset(_buttonLogout.getFrame().left(), y));
            y = _buttonLogout.getFrame().bottom();
        }

        // The content height ends one margin below the last button, so scrolling reaches it.
        CustomView.Rect viewContentFrame = _viewContent.getFrame();
        viewContentFrame.size.height = y;
        viewContentFrame.size.height += Styles.marginDefault();

        _viewContent.setFrame(viewContentFrame);
    }

    @Override
    public void load() {
        super.load();

        _viewUserHeader.show();

        _profileContainer.getCommandSave().setListener(this);

        updateQuestions();

        updateState();
    }

    @Override
    public void unload() {
        super.unload();

        _viewUserHeader.hide();

        _profileContainer.getCommandSave().setListener(null);
    }

    @Override
    protected void loadView() {
        super.loadView();

        _viewUserHeader = new UserHeaderView(_profileContainer, getContext());
        _viewContent.addView(_viewUserHeader);

        _viewUserHeader.setFrame(new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0));

        _buttonPhotoCapture = baseViewCreateButtonWithText(R.string.ProfilePhotoCapture);
        // The first photo button gets two extra default margins below the header.
        _buttonPhotoCapture.setFrame(_buttonPhotoCapture.getFrame().offset(0, Styles.marginDefault() * 2));
        _buttonPhotoGallery = baseViewCreateButtonWithText(R.string.ProfilePhotoGallery);
        _buttonPhotoRemove = baseViewCreateButtonWithText(R.string.ProfilePhotoRemove);

        // The helper already puts the label one margin below the previous view, so this offset
        // makes the total gap SeparatorMargin.
        TextView labelConfirmation = createLabelWithText(R.string.ProfileIsMessagesEnabledText);
        labelConfirmation.setLayoutParams(
            CustomView.Rect.fromLayoutParams(labelConfirmation.getLayoutParams())
                .offset(0, SeparatorMargin - Styles.marginDefault())
                .toLayoutParams()
        );
        // The String overload adds no tag and no entry in _metadataSwitches; this checkbox maps to
        // isConfirmed instead.
        _checkboxConfirmation = createCheckboxWithMetadata(getContext().getResources().getString(R.string.ProfileIsMessagesEnabledConfirmation));

        // The messages switch is built from a metadata record with the MetadataIsMessagesEnabled
        // id, so it is tagged and tracked like the other switches.
        ContainerUser.Metadata metadataMessages = _profileContainer.new Metadata(
                Integer.valueOf(Users.MetadataIsMessagesEnabled),
                getContext().getResources().getString(R.string.ProfileIsMessagesEnabledReceive)
        );
        createCheckboxWithMetadata(metadataMessages);

        _labelPrivacy = createLabelWithText(R.string.ProfileContactPrivacy);
        _labelPrivacy.setLayoutParams(
            CustomView.Rect.fromLayoutParams(_labelPrivacy.getLayoutParams())
                .offset(0, Styles.marginDefault())
                .toLayoutParams()
        );

        createSeparator();
        // metadata ids in the order their text fields are shown
        Integer[] metadataIdsOrder = { Users.MetadataFirstName, Users.MetadataLastName, Users.MetadataCompany, Users.MetadataJob, Users.MetadataMail };
        for (Integer metadataId : metadataIdsOrder) {
            for (ContainerUser.Metadata metadata : _profileContainer.getMetadatas()) {
                if (metadata.getId().intValue() == metadataId) {
                    createTextFieldWithMetadata(metadata);
                }
            }
        }

        // Placed at a first position here; updateQuestions later moves or hides it.
        _viewSeparatorQuestions = createSeparator();

        // Only relations are created here; question views are built in updateQuestions.
        for (ContainerUser.QuestionBase question : _profileContainer.getQuestions()) {
            QuestionAnswerRelation relation = new QuestionAnswerRelation();
            _questionAnswerRelations.add(relation);

            relation.setQuestion(question);
        }

        // Positioned below the separator for now; updateQuestions moves it below the visible
        // questions.
        _buttonSave = baseViewCreateButtonWithText(R.string.ProfileSave);
        _buttonSave.setFrame(_buttonSave.getFrame().offset(0, Styles.marginDefault() * 2));

        if (_profileContainer.getCommandLogout() != null) {
            _buttonLogout = baseViewCreateButtonWithText(R.string.ProfileLogout);
            _buttonLogout.setBackgroundColor(Color.rgb(153, 153, 153));
        }

        CustomView.Rect viewContentFrame = _viewContent.getFrame();
        // The first content height ends at the last button's bottom; updateQuestions later
        // replaces it.
        viewContentFrame.size.height = (_buttonLogout != null ? _buttonLogout : _buttonSave).getFrame().bottom();
        _viewContent.setFrame(viewContentFrame);
    }

    /**
     * Places a separator SeparatorMargin below the last child, inset by one margin on each side,
     * with a height of marginSeparator. _viewContent must already have a child.
     */
    private CustomView createSeparator() {
        View viewLast = _viewContent.getChildAt(_viewContent.getChildCount() - 1);
        int y = CustomView.Rect.fromLayoutParams(viewLast.getLayoutParams()).bottom();

        y += SeparatorMargin;

        CustomView customView = new CustomView(getContext());

        _viewContent.addView(customView);

        customView.setFrame(new CustomView.Rect(
            Styles.marginDefault(),
            y,
            _viewContent.getBounds().width() - (Styles.marginDefault() * 2),
            Styles.marginSeparator()
        ));

        customView.setBackgroundColor(Styles.colorSeparator());
        customView.setTag(ViewTagSeparator);

        return customView;
    }

    /**
     * The id tag and the list entry let updateState and onCheckedChanged map this checkbox to its
     * metadata value.
     */
    private CheckBox createCheckboxWithMetadata(ContainerUser.Metadata metadata) {
        CheckBox result = createCheckboxWithMetadata(metadata.getName());

        _metadataSwitches.add(result);

        result.setTag(metadata.getId());

        return result;
    }

    /**
     * The label sits at the left, and the checkbox sits at the right, one margin from the edge.
     * The label width fills the space up to one margin before the checkbox.
     */
    private CheckBox createCheckboxWithMetadata(String text) {
        TextView textView = createLabelWithText(text);

        CheckBox checkbox = new CheckBox(getContext());

        _viewContent.addView(checkbox);

        // Measured without a width limit to get the checkbox's natural size.
        CustomView.Rect checkboxRect = new CustomView.Rect(new CustomView.Point(0, 0), customViewMeasureViewWithMaxWidth(checkbox, Integer.MAX_VALUE));
        checkboxRect.origin.x = _viewContent.getBounds().width() - Styles.marginDefault() - checkboxRect.width();

        // Both overloads report through onCheckedChanged; updateState detaches this listener
        // during its writes.
        checkbox.setOnCheckedChangeListener(this);

        CustomView.Rect textViewRect = CustomView.Rect.fromLayoutParams(textView.getLayoutParams());
        textViewRect.size.width = checkboxRect.left() - Styles.marginDefault() - textViewRect.origin.x;
        textViewRect.size.height = customViewMeasureViewWithMaxWidth(textView, textViewRect.width()).height;

        // Both views are centered within the taller one. For example, a label 60 tall and a
        // checkbox 40 tall give the checkbox an offset of 10 and the label 0.
        int higher = Math.max(textViewRect.height(), checkboxRect.height());

        checkboxRect.origin.y = textViewRect.origin.y + (higher - checkboxRect.height()) / 2;
        checkbox.setLayoutParams(checkboxRect.toLayoutParams());

        textViewRect.origin.y = textViewRect.origin.y + (higher - textViewRect.height()) / 2;
        textView.setLayoutParams(textViewRect.toLayoutParams());

        return checkbox;
    }

    private TextView createLabelWithText(int resourceIdText) {
        String text = getContext().getString(resourceIdText);

        return createLabelWithText(text);
    }

    /**
     * Places an HTML label one margin below the last child's bottom, or three margins below when
     * that child is a separator. Its height is measured at its own width so wrapped text fits.
     */
    private TextView createLabelWithText(String text) {
        View viewLast = _viewContent.getChildAt(_viewContent.getChildCount() - 1);
        int y = CustomView.Rect.fromLayoutParams(viewLast.getLayoutParams()).bottom() + Styles.marginDefault();

        if (ViewTagSeparator.equals(viewLast.getTag())) {
            y += Styles.marginDefault() * 2;
        }

        TextView labelTitle = baseTemplateCreateLabelHTML(_viewContent, text);

        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(labelTitle.getLayoutParams());
        frame = frame.offset(0, y);
        frame.size = customViewMeasureViewWithMaxWidth(labelTitle, frame.width());

        labelTitle.setLayoutParams(frame.toLayoutParams());

        return labelTitle;
    }

    /**
     * The field goes half a margin below its label, is tagged with the metadata id, and
     * capitalizes words.
     */
    private CustomTextField createTextFieldWithMetadata(ContainerUser.Metadata metadata) {
        TextView labelMetadata = createLabelWithText(metadata.getName());
        CustomTextField textField = super.baseTemplateCreateTextField();
        _viewContent.addView(textField);

        FrameLayout.LayoutParams labelLayout = (FrameLayout.LayoutParams)labelMetadata.getLayoutParams();
        FrameLayout.LayoutParams textFieldLayout = (FrameLayout.LayoutParams)textField.getLayoutParams();

        textFieldLayout.topMargin = labelLayout.topMargin + labelLayout.height + Styles.marginDefault() / 2;

        textField.setLayoutParams(textFieldLayout);

        textField.setTag(metadata.getId());
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        _metadataTextFields.add(textField);

        return textField;
    }

    /**
     * Builds a question's container view at y 0 in _viewContent; updateQuestions then moves it
     * into place. All positions inside are relative to this view.
     */
    private void addQuestion(QuestionAnswerRelation relation) {
        CustomView viewQuestion = new CustomView(getContext());

        _viewContent.addView(viewQuestion);

        relation.setViewQuestion(viewQuestion);

        int y = 0;

        viewQuestion.setFrame(new CustomView.Rect(0, y, _viewContent.getBounds().width(), 0));

        ArrayList<View> viewsAnswers = new ArrayList<>();
        relation.setViewsAnswers(viewsAnswers);

        // The helper adds and positions the label in _viewContent, so it is detached, moved into
        // the question view, and reset to top 0.
        TextView label = createLabelWithText(relation.getQuestion().getText());
        ((ViewGroup)label.getParent()).removeView(label);
        viewQuestion.addView(label);

        relation.setLabelQuestion(label);

        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams());
        labelFrame.origin.y = 0;
        label.setLayoutParams(labelFrame.toLayoutParams());
        y += labelFrame.bottom();
        y += Styles.marginDefault() / 2;

        if (relation.getQuestion() instanceof ContainerUser.QuestionSelect) {
            ContainerUser.QuestionSelect question = (ContainerUser.QuestionSelect)relation.getQuestion();

            // One CustomCheckbox per answer, in answer order and spaced by marginSeparator. Their
            // clicks go to buttonClicked, not to onCheckedChanged.
            for (int i = 0; i < question.getAnswers().size(); i++) {
                ContainerUser.QuestionAnswer answer = question.getAnswers().get(i);

                if (i > 0) {
                    y += Styles.marginSeparator();
                }

                CustomCheckbox checkbox = new CustomCheckbox(getContext());
                viewQuestion.addView(checkbox);
                viewsAnswers.add(checkbox);

                checkbox.setText(answer.getText());

                checkbox.setOnClickListener(this);

                // The width comes from the template's own bounds minus a margin on each side.
                checkbox.setFrame(new CustomView.Rect(Styles.marginDefault(), y, getBounds().width() - Styles.marginDefault() * 2, 0));
                checkbox.sizeToFit();

                y = checkbox.getFrame().bottom();
            }
        } else if (relation.getQuestion() instanceof ContainerUser.QuestionDateTime) {

        } else if (relation.getQuestion() instanceof ContainerUser.QuestionInput) {
            ContainerUser.QuestionInput question = (ContainerUser.QuestionInput)relation.getQuestion();

            // The Single type gets a one-line field. Every other input type gets a top-aligned
            // multi-line field two heightDefault1 tall.
            if (question.getType() == Questions.inputTypes.Single) {
                CustomTextField textField = baseTemplateCreateTextField();
                viewQuestion.addView(textField);
                viewsAnswers.add(textField);

                CustomView.Rect frameTextField = CustomView.Rect.fromLayoutParams(textField.getLayoutParams());
                frameTextField = frameTextField.offset(0, y);
                textField.setLayoutParams(frameTextField.toLayoutParams());

                textField.setInputType(getKeyboardType(question));

                y = frameTextField.bottom();
            } else {
                CustomTextField textField = baseTemplateCreateTextField();
                viewQuestion.addView(textField);
                viewsAnswers.add(textField);

                textField.setSingleLine(false);
                textField.setGravity(Gravity.TOP);

                CustomView.Rect frameTextField = CustomView.Rect.fromLayoutParams(textField.getLayoutParams());
                frameTextField = frameTextField.offset(0, y);
                frameTextField.size.height = Styles.heightDefault1() * 2;
                textField.setLayoutParams(frameTextField.toLayoutParams());

                textField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | getKeyboardType(question));

                y = frameTextField.bottom();
            }
        } else if (relation.getQuestion() instanceof ContainerUser.QuestionText) {
            // Text questions have only a label, so the height stops at the label's bottom without
            // the half margin.
            y = labelFrame.bottom();
        }

        // The question view's height is the bottom of its last child, which updateQuestions uses
        // to advance y.
        CustomView.Rect viewQuestionFrame = viewQuestion.getFrame();
        viewQuestionFrame.size.height = y;
        viewQuestion.setFrame(viewQuestionFrame);
    }

    /**
     * Maps the question's keyboard type to InputType flags; any other type gives plain text. The
     * multi-line branch combines this with the multi-line flag.
     */
    private int getKeyboardType(ContainerUser.QuestionInput question) {
        switch (question.getKeyboardType()) {
            case Mail:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case Numbers:
                return InputType.TYPE_CLASS_NUMBER;
            case Phone:
                return InputType.TYPE_CLASS_PHONE;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    @Override
    protected void baseResourcesTemplateDidSelectResource(File file) {
        // Clearing first means the second call always goes from null to the file, even when the
        // same file is chosen again.
        _profileContainer.setPhotoImage(null);
        _profileContainer.setPhotoImage(file);
    }

    @Override
    protected boolean baseTemplateLoadsBarTab() {
        return _profileContainer.getCommandLogout() != null;
    }

    @Override
    protected String baseTemplateGetNavigtionTitle() {
        return getContext().getResources().getString(R.string.ProfileNavigationTitle);
    }

    @Override
    protected CustomButton baseViewCreateButtonWithText(String title) {
        CustomButton result = super.baseViewCreateButtonWithText(title);

        View viewLast = _viewContent.getChildAt(_viewContent.getChildCount() - 1);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)viewLast.getLayoutParams();

        result.setFrame(result.getFrame().offset(new CustomView.Point(0, layoutParams.topMargin + layoutParams.height + Styles.marginDefault())));

        _viewContent.addView(result);

        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        if (_textFieldCurrent != null) {
            if (_metadataTextFields.contains(_textFieldCurrent)) {
                _profileContainer.setValueForMetadata(s.toString(), (int)_textFieldCurrent.getTag());
            } else {
                for (QuestionAnswerRelation relation : _questionAnswerRelations) {
                    if (relation.getViewsAnswers() == null) continue;

                    if (relation.getViewsAnswers().contains(_textFieldCurrent)) {
                        _profileContainer.setAnswerForQuestion(_textFieldCurrent.getText().toString(), relation.getQuestion().getIdentifier());
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == this._checkboxConfirmation) {
            _profileContainer.setIsConfirmed(isChecked);
            if (!_profileContainer.getIsConfirmed()) {
                _profileContainer.setValueForMetadata("0", Users.MetadataIsMessagesEnabled);
            }
            updateState();
        } else if (this._metadataSwitches.contains(compoundButton)) {
            _profileContainer.setValueForMetadata(isChecked ? "1" : "0", (Integer)compoundButton.getTag());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (evt.getSource() == this._profileContainer) {
            if (evt.getPropertyName().equals("metadatas") || evt.getPropertyName().equals("answers")) {
                updateState();
            } else if (evt.getPropertyName().equals("Questions")) {
                updateQuestions();
            } else if (evt.getPropertyName().equals("PhotoImage")) {
                updateState();
            } else if (evt.getPropertyName().equals("isConfirmed")) {
                updateState();
            }
        }
    }

    @Override
    public boolean baseViewHandlesKeyboard() {
        return true;
    }
}
