/*
 * Shows a user's profile as a folder whose sorted children are a header view, optional Contact and
 * Chat buttons, the folder's own children, and one stacked details view. The details view holds
 * the mail metadata, the answered interest questions and the game achievements. Each call to
 * folderTemplateGetSortedChilren rebuilds the details view from scratch. Its labels are stacked
 * vertically: every new label is placed below the bottom of the last subview. Each section adds a
 * header first and removes it again if nothing was added under it. A separator follows each
 * section that added something.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Games;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.GameBadgeView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContainerUserTemplate extends ContainerFolderTemplate {
    private ContainerUser _userContainer;
    /**
     * Created in loadView with the content width and zero height. load and unload show and hide it
     * along with the template.
     */
    protected UserHeaderView _viewUserHeader;
    /**
     * Recreated on every sort of the children; the label helpers below all append to and measure
     * against this view.
     */
    protected CustomView _viewQuestions;

    protected CustomButton _buttonChat;
    protected CustomButton _buttonContact;

    // MARK: - Initialization

    public ContainerUserTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // MARK: - Container Template

    @Override
    protected void initialize(Object item) {
        super.initialize(item);

        // Unchecked cast, so the item must be a ContainerUser.
        _userContainer = (ContainerUser)item;
    }

    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        if (button == _buttonChat) {
            _userContainer.getCommandChat().execute(null);
        } else if (button == _buttonContact) {
            _userContainer.getCommandContact().execute(null);
            // Lays the folder out again after the contact command runs. The sorted-children step
            // decides from the command's canExecute state whether the contact button is included.
            folderTemplateUpdateLayout();
        }
    }

    // MARK: - View

    @Override
    public void load() {
        super.load();

        _viewUserHeader.show();
    }

    @Override
    public void unload() {
        super.unload();

        _viewUserHeader.hide();
    }

    @Override
    protected void loadView() {
        super.loadView();

        _viewUserHeader = new UserHeaderView(_userContainer, getContext());

        CustomView.Rect userHeaderFrame = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);
        _viewUserHeader.setFrame(userHeaderFrame);

        // Both buttons are always created here. folderTemplateGetSortedChilren decides whether
        // they are shown.
        _buttonChat = baseViewCreateButtonWithText(R.string.UserChat);
        _buttonContact = baseViewCreateButtonWithText(R.string.UserContact);
    }

    private void loadViewsMetadatas() {
        // A user with no metadata adds nothing, not even a separator.
        if (_userContainer.getMetadatas() == null || _userContainer.getMetadatas().size() == 0) {
            return;
        }

        // Order Metadata
        List<Integer> metadataIds = new ArrayList<Integer>();
        // Only the mail metadata is listed. Metadata whose id is not in this list is never shown,
        // and listed ids are shown in list order.
        metadataIds.add(Users.MetadataMail);

        boolean add = false;

        for (Integer metadataId : metadataIds) {
            for (ContainerUser.Metadata metadata : _userContainer.getMetadatas()) {
                if (metadata.getId() != metadataId) {
                    continue;
                }

                add |= addValueOfMetadata(metadata, false);
                // Only the first metadata entry with a matching id is used.
                break;
            }
        }

        if (add) {
            createSeparator();
        }
    }

    private void loadViewsQuestions() {
        if (_userContainer.getQuestions() == null || _userContainer.getQuestions().size() == 0) {
            return;
        }

        // The header is added before knowing whether any answer exists, because each answer is
        // stacked below the last subview; it is removed again when no question had an answer.
        TextView interestHeader = createHeaderWithText(getContext().getString(R.string.UserInterests));

        boolean add = false;

        for (ContainerUser.QuestionBase question : _userContainer.getQuestions()) {
            // Uses |= rather than || so every question is still processed after the first one adds
            // a value.
            add |= addAnswersOfQuestion(question);
        }

        if (add) {
            createSeparator();
        } else {
            // Remove 'Interests' label
            ViewGroup interestHeaderParent = (ViewGroup)interestHeader.getParent();
            interestHeaderParent.removeView(interestHeader);
        }
    }

    private void loadViewsArchievements() {
        // Unlike the other sections there is no early return. The header is always created and is
        // removed at the end if no ranking, points or badge was added.
        TextView archievementsHeader = createHeaderWithText(getContext().getString(R.string.UserArchievements));

        boolean add = false;

        // Overall game ranking
        if (_userContainer.getGameRanking() != null && _userContainer.getGameNumberOfUsers() != null) {
            // Shown as rank over total, e.g. ranking 3 of 120 users gives "3/120". It is shown
            // only when both numbers are present.
            add |= addValue(String.format("%d/%d", _userContainer.getGameRanking(), _userContainer.getGameNumberOfUsers()), getContext().getString(R.string.UserGameRanking), false) != null;
        }

        if (_userContainer.getGamePoints() != null) {
            add |= addValue(String.format("%d", _userContainer.getGamePoints()), getContext().getString(R.string.UserGamePoints), false) != null;
        }

        if (_userContainer.getGameResults() != null && _userContainer.getGameResults().size() > 0) {
            TextView badgesHeader = createLabelWithText(getContext().getString(R.string.UserBadges), Styles.fontMedium(), Styles.fontSizeDefault(), false);
            CustomView.Rect badgesHeaderFrame = CustomView.Rect.fromLayoutParams(badgesHeader.getLayoutParams()).offset(0, Styles.marginDefault());
            badgesHeader.setLayoutParams(badgesHeaderFrame.toLayoutParams());

            // Remember X and Y coordinates
            int badgeX = Styles.marginDefault();
            // Badges start below whatever was stacked last, so the Badges label above sits just
            // over them.
            int badgeY = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();

            // Calculate maximum badge size
            int badgeWidth = (_viewQuestions.getBounds().size.width - (_userContainer.getGameResults().size() + 1) * Styles.marginDefault()) / _userContainer.getGameResults().size();

            boolean addBadge = false;

            for (GameResult gameResult : _userContainer.getGameResults()) {
                // Results without a badge are skipped and take no slot, so shown badges stay
                // packed from the left.
                if (gameResult.getBadge() == Games.badges.BadgeNone) {
                    continue;
                }

                GameBadgeView badge = new GameBadgeView(getContext(), gameResult.getGame());
                _viewQuestions.addView(badge);

                badge.setBadge(gameResult.getBadge());

                float badgeScaleFactor = (float)badgeWidth / badge.getFrame().size.width;
                // The factor is capped at 1, so badges are shrunk to fit their slot but never
                // enlarged.
                if (badgeScaleFactor > 1) {
                    badgeScaleFactor = 1;
                }

                badge.setFrame(badge.getFrame().offset(badgeX, badgeY));
                badge.scaleWithFactor(badgeScaleFactor);

                badgeX += badgeWidth + Styles.marginDefault();

                addBadge = true;
            }

            // If every result had BadgeNone, the Badges label is removed so no empty heading
            // remains.
            if (!addBadge) {
                // Remove 'Badges' header
                ViewGroup badgesHeaderParent = (ViewGroup)badgesHeader.getParent();
                badgesHeaderParent.removeView(badgesHeader);
            }

            add |= addBadge;
        }

        if (add) {
            createSeparator();
        } else {
            // Remove 'Archievements' header
            ViewGroup questionsHeaderParent = (ViewGroup)archievementsHeader.getParent();
            questionsHeaderParent.removeView(archievementsHeader);
        }
    }

    private boolean addAnswersOfQuestion(ContainerUser.QuestionBase question) {
        String answer = _userContainer.getAnswerForQuestion(question.getIdentifier());
        // An absent or empty answer adds nothing and reports false so the caller can drop the
        // section header.
        if (answer == null || answer.length() == 0) {
            return false;
        }

        // Stored answers are joined with "###"; each part is either free text or, for select
        // questions, an answer identifier.
        List<String> answers = Arrays.asList(answer.split("###"));

        // If the question is a ContainerUser.QuestionSelect, use text of answers
        if (question instanceof ContainerUser.QuestionSelect) {
            ContainerUser.QuestionSelect select = (ContainerUser.QuestionSelect)question;

            List<String> texts = new ArrayList<String>();
            // Identifiers are mapped to display texts in the order of the question's answer list,
            // not the stored order. For example, stored "c###a" with answers a=Red, b=Blue,
            // c=Green yields "Red,  Green". Identifiers matching no answer are dropped.
            for (ContainerUser.QuestionAnswer questionAnswer : select.getAnswers()) {
                if (!answers.contains(questionAnswer.getIdentifier())) {
                    continue;
                }

                texts.add(questionAnswer.getText());
            }

            answers = texts;
        }

        // If no selected identifier matched, the joined string is empty and addValue adds nothing,
        // so false is returned.
        String joinedAnswers = TextUtils.join(",  ", answers);
        return addValue(joinedAnswers, question.getText(), false) != null;
    }

    private boolean addValueOfMetadata(ContainerUser.Metadata metadata, Boolean isLink) {
        String value = _userContainer.getValueForMetadata(metadata.getId());
        if (value == null || value.length() == 0) {
            return false;
        }

        if (isLink) {
            if (!value.startsWith("http")) {
                value = "http://" + value;
            }

            value = String.format("<a href=\"%1$s\">%1$s</a>", value);
        }

        TextView textViewValue = addValue(value, metadata.getName(), isLink);
        if (textViewValue != null) {
            textViewValue.setTag(metadata);
        }

        // Returns true because the value was already checked to be non-empty, which is the only
        // case in which addValue returns null.
        return true;
    }

    private TextView addValue(String value, String headerText, Boolean isHtml) {
        if (value == null || value.length() == 0) {
            return null;
        }

        View previousChild = _viewQuestions.getChildCount() > 0 ? _viewQuestions.getChildAt(_viewQuestions.getChildCount() - 1) : null;

        FrameLayout.LayoutParams previousLayoutParams = previousChild != null ? (FrameLayout.LayoutParams)previousChild.getLayoutParams() : null;
        // This offset is replaced below once the header is placed, so the value's position depends
        // only on the header.
        int offsetY = previousLayoutParams != null ? previousLayoutParams.topMargin + previousLayoutParams.height : 0;

        TextView textViewHeader = createLabelWithText(headerText, Styles.fontMedium(), Styles.fontSizeDefault(), false);
        FrameLayout.LayoutParams layoutParamsHeader = (FrameLayout.LayoutParams)textViewHeader.getLayoutParams();
        // The header is created directly under the last subview and then pushed down by one
        // default margin to leave a gap above each entry.
        layoutParamsHeader.topMargin += + Styles.marginDefault();
        textViewHeader.setLayoutParams(layoutParamsHeader);
        // The value starts a separator margin below the header. For example, a header at top 50
        // with height 20 and a 1 px separator margin puts the value at 71.
        offsetY = layoutParamsHeader.topMargin + layoutParamsHeader.height + Styles.marginSeparator();

        TextView textViewValue = createLabelWithText(value, Styles.fontDefault(), Styles.fontSizeDefault(), isHtml);
        FrameLayout.LayoutParams layoutParamsValue = (FrameLayout.LayoutParams)textViewValue.getLayoutParams();
        layoutParamsValue.topMargin = offsetY;
        textViewValue.setLayoutParams(layoutParamsValue);

        CustomView.Rect frame = _viewQuestions.getFrame();
        // Grows the details view to the value's bottom plus one margin after each entry, so the
        // view's height always covers what has been stacked so far.
        frame.size.height = layoutParamsValue.topMargin + layoutParamsValue.height;
        frame.size.height += Styles.marginDefault();
        _viewQuestions.setFrame(frame);

        return textViewValue;
    }

    private TextView createHeaderWithText(String text) {
        TextView label = createLabelWithText(text, Styles.fontName1(), Styles.fontSizeDefault(), false);

        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).offset(0, Styles.marginDefault());
        label.setLayoutParams(labelFrame.toLayoutParams());

        return label;
    }

    private TextView createLabelWithText(String text, Typeface typeface, float textSize, boolean isHtml) {
        // Labels are appended below the bottom of the last subview, or at 0 when the view is
        // empty; this is what stacks every section in call order.
        int offsetY = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();

        // Create Label
        TextView label = new TextView(getContext());
        _viewQuestions.addView(label);

        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setTextColor(Styles.colorTextDefault());

        if (isHtml) {
            label.setText(Html.fromHtml(text));
        } else {
            label.setText(text);
        }

        // The link movement method is set on every label so that HTML anchors from link metadata
        // can be tapped.
        label.setMovementMethod(LinkMovementMethod.getInstance());

        CustomView.Rect labelFrame = new CustomView.Rect(Styles.marginDefault(), offsetY, _viewQuestions.getBounds().width() - Styles.marginDefault() * 2, 0);
        // Width is fixed to the view width minus a margin on each side, and the height is measured
        // for that width so wrapped text gets its full height.
        labelFrame.size.height = customViewMeasureViewWithMaxWidth(label, labelFrame.width()).height;
        label.setLayoutParams(labelFrame.toLayoutParams());

        return label;
    }

    // Separator View
    private CustomView createSeparator() {
        int offsetY = _viewQuestions.getSubviews().size() == 0 ? 0 : CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();
        // Places the separator one default margin below the last subview.
        offsetY += Styles.marginDefault();

        CustomView separator = new CustomView(getContext());
        _viewQuestions.addView(separator);

        CustomView.Rect separatorFrame = new CustomView.Rect(Styles.marginDefault(), offsetY, _viewQuestions.getBounds().size.width - Styles.marginDefault() * 2, Styles.marginSeparator());
        separator.setFrame(separatorFrame);
        separator.setBackgroundColor(Styles.colorSeparator());

        return separator;
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> children = super.folderTemplateGetSortedChilren();
        // Recorded before the header and buttons are inserted, so it reflects only the folder's
        // own children.
        boolean hasChildren = children.size() > 0;

        // The header is always first, even for unconfirmed users, who get the header plus the
        // folder's own children and nothing else.
        children.add(0, _viewUserHeader);

        // If users are not confirmed, dont show any content!
        if (!_userContainer.getIsConfirmed()) {
            return children;
        }

        // Add Buttons
        int childIndex = 1;

        if (_userContainer.getCommandContact() != null && _userContainer.getCommandContact().canExecute(null)) {
            children.add(childIndex, _buttonContact);
            childIndex++;
        }

        // Unlike the contact command, the chat command is assumed to be non-null.
        if (_userContainer.getCommandChat().canExecute(null)) {
            children.add(childIndex, _buttonChat);
        }

        // The details view is recreated on each call so that sections added by an earlier sort are
        // not stacked twice.
        _viewQuestions = new CustomView(getContext());

        CustomView.Rect viewQuestionsFrame = new CustomView.Rect(Styles.marginDefault(), 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
        _viewQuestions.setFrame(viewQuestionsFrame);

        _viewQuestions.setBackgroundColor(Styles.colorBackgroundDefault());

        if (hasChildren) {
            // The view is still empty here, so createSeparator places the separator one margin
            // down; the offset moves it back to y = 0 so the details view opens with a separator
            // line under the folder's children.
            CustomView separator = createSeparator();
            CustomView.Rect separatorFrame = separator.getFrame();
            separatorFrame = separatorFrame.offset(0, -separatorFrame.origin.y);
            separator.setFrame(separatorFrame);
        }

        // Sections are stacked in this order (mail, interests, achievements) because each one
        // places its labels below whatever the previous one added.
        loadViewsMetadatas();
        loadViewsQuestions();
        loadViewsArchievements();

        if (_viewQuestions.getChildCount() > 0) {
            // Check Frame Size
            CustomView.Rect frame = _viewQuestions.getFrame();
            // Sets the final height from the last subview's bottom plus one margin. This is needed
            // because badges and separators are added without growing the frame the way addValue
            // does.
            frame.size.height = CustomView.Rect.fromLayoutParams(_viewQuestions.getSubviews().get(_viewQuestions.getSubviews().size() - 1).getLayoutParams()).bottom();
            frame.size.height += Styles.marginDefault();
            _viewQuestions.setFrame(frame);

            // The details view is appended only if some subview was added.
            children.add(_viewQuestions);
        }

        return children;
    }

    @Override
    protected int folderTemplateMarginBeforeChild(Object child) {
        if (child == _viewUserHeader) {
            // The header sits flush at the top with no margin above it, while the details view
            // keeps a default margin.
            return 0;
        } else if (child == _viewQuestions) {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginBeforeChild(child);
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child){
        if (child == _viewUserHeader) {
            return Styles.marginDefault();
        } else if (child == _buttonChat || child == _buttonContact) {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginAfterChild(child);
    }

    @Override
    protected String baseTemplateGetNavigtionTitle() {
        return getContext().getResources().getString(R.string.UserNavigationTitle);
    }

    @Override
    protected boolean baseTemplateLoadsBarSocial() {
        // Enables the social bar for user profiles.
        return true;
    }
}
