/*
 * Shows a user's photo on the left with their name, job and company stacked to its right, and
 * sizes its own height to fit that content. updateState lays out the labels and recomputes the
 * height whenever the frame, insets or user properties change, while showPhoto loads the image
 * separately. show and hide are meant to be called in pairs: show lays out, loads the photo and
 * subscribes to clicks and to the user's property changes, and hide undoes those subscriptions.
 * Clicks on the whole header are forwarded to an IUserHeaderViewListener.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class UserHeaderView extends CustomView implements PropertyChangeListener,
        View.OnClickListener {

    public interface IUserHeaderViewListener extends ICustomViewListener {
        public void userHeaderViewSelected(UserHeaderView viewUserHeader);
    }

    private ContainerUser _user;

    /**
     * Photo file set through setPhoto; when present it takes precedence over the user's own photo
     * path.
     */
    private File _photo;

    private TextView _labelName;
    private TextView _labelTextJob;
    private TextView _labelTextCompany;
    private CustomImageView _imageViewPhoto;

    /**
     * Only rightMargin is read, to shorten the labels' width.
     */
    private ViewGroup.MarginLayoutParams _insets;

    public UserHeaderView(ContainerUser user, Context context) {
        super(context, user);
    }

    @Override
    protected void initialize(Object options) {
        super.initialize(options);

        // options has to be a ContainerUser; every later access uses _user.
        this._user = (ContainerUser) options;
    }

    private void updateState() {
        // updateState can run before the first frame is set, and then does nothing.
        if (getBounds() == null) {
            return;
        }

        // Labels start marginDefault to the right of the photo and marginDefault from the top.
        // Example: photo at x 10 with a 60px icon ends at 70, so labels start at x 80.
        Rect frame = new Rect(
                Rect.fromLayoutParams(this._imageViewPhoto.getLayoutParams()).right()
                        + Styles.marginDefault(), Styles.marginDefault(), 0, 0);

        // Continuing the example with a 320px-wide header and a 16px right inset: 320 - 80 = 240,
        // minus 16 is 224, so the labels are 214px wide.
        int widthLabels = getBounds().width() - frame.left();
        if (this._insets != null) {
            widthLabels -= this._insets.rightMargin;
        }
        frame.size.width = widthLabels - Styles.marginDefault();

        this._labelName.setText(this._user.getTitle());
        // Only the name is re-measured for its text; the job and company labels keep the
        // single-line height measured in createLabelWithFont.
        frame.size.height = customViewMeasureViewWithMaxWidth(this._labelName, frame.width()).height;
        this._labelName.setLayoutParams(frame.toLayoutParams());
        frame.origin.y = Rect.fromLayoutParams(this._labelName.getLayoutParams()).bottom();

        String strTextJob = this._user.getValueForMetadata(Users.MetadataJob);
        this._labelTextJob.setText(strTextJob);
        // An empty or missing job hides the label with GONE and does not advance the layout, so
        // the company label moves up into its place.
        this._labelTextJob.setVisibility(((strTextJob == null) || (strTextJob.length() <= 0)) ? View.GONE : View.VISIBLE);
        if (this._labelTextJob.getVisibility() == View.VISIBLE) {
            frame.size.height = this._labelTextJob.getLayoutParams().height;
            this._labelTextJob.setLayoutParams(frame.toLayoutParams());
            frame.origin.y = frame.bottom();
        }

        String strTextCompany = this._user.getValueForMetadata(Users.MetadataCompany);
        this._labelTextCompany.setText(strTextCompany);
        this._labelTextCompany.setVisibility(((strTextCompany == null) || (strTextCompany.length() <= 0)) ? View.GONE : View.VISIBLE);
        if (this._labelTextCompany.getVisibility() == View.VISIBLE) {
            frame.size.height = this._labelTextCompany.getLayoutParams().height;
            this._labelTextCompany.setLayoutParams(frame.toLayoutParams());
            frame.origin.y = frame.bottom();
        }

        // The frame now starts below the last label, so only its top counts towards the height.
        frame.size.height = 0;
        Rect rectUnion = Rect.fromLayoutParams(this._imageViewPhoto.getLayoutParams()).union(frame);
        Rect frameSelf = getFrame();
        // The header's height is taken from the union of the photo's rect and the label column's
        // bottom edge, plus a bottom margin.
        frameSelf.size.height = rectUnion.bottom() + Styles.marginDefault();
        // Calls the superclass directly because this class's setFrame calls updateState, which
        // would otherwise recurse.
        super.setFrame(frameSelf);
    }

    private void buttonClicked(View view) {
        // Only clicks on the header itself are reported, and only if the inherited listener
        // implements IUserHeaderViewListener.
        if ((view == this) && (this._listener != null)
                && (this._listener instanceof IUserHeaderViewListener)) {
            ((IUserHeaderViewListener) this._listener).userHeaderViewSelected(this);
        }
    }

    private void showPhoto() {
        // Photos are loaded only while the view is visible; show calls this again after becoming
        // visible.
        if (!getIsVisible()) {
            return;
        }

        // Clears the old image first so a failed or missing file never leaves the previous photo
        // on screen.
        this._imageViewPhoto.setImageDrawable(null);

        File photo = this._photo;
        if ((photo == null) && (this._user.getPhoto() != null)
                && (this._user.getPhoto().getValue() != null)) {
            photo = new File(this._user.getPhoto().getValue());
        }
        // A missing path or a file that does not exist falls back to the default user icon;
        // otherwise the bitmap is loaded at the image view's size.
        if ((photo != null) && (photo.exists())) {
            Rect rect = Rect.fromLayoutParams(this._imageViewPhoto.getLayoutParams());
            this._imageViewPhoto.setImageBitmap(Styles.getBitmapFromFile(photo, rect.size));
        } else {
            this._imageViewPhoto.setImageResource(R.drawable.icon_user_default);
        }
    }

    @Override
    public void show() {
        super.show();

        // Layout comes before the photo load, and the property listener is added last; each show
        // adds the listener again, so it must be balanced by a hide.
        updateState();
        showPhoto();

        setOnClickListener(this);
        this._user.addPropertyChangeListener(this);
    }

    @Override
    public void hide() {
        super.hide();

        // The transparent resource replaces the loaded bitmap while hidden.
        this._imageViewPhoto.setImageResource(android.R.color.transparent);
        setOnClickListener(null);
        this._user.removePropertyChangeListener(this);
    }

    @Override
    protected void loadView() {
        super.loadView();

        this._imageViewPhoto = new CustomImageView(getContext());
        // The photo view is inserted before the view's last existing child instead of being
        // appended.
        addView(this._imageViewPhoto, getChildCount() - 1);

        // The photo is a square of userIconSize at marginDefault from the top-left corner.
        Rect rect = new Rect(Styles.marginDefault(), Styles.marginDefault(),
                Styles.userIconSize(), Styles.userIconSize());

        this._imageViewPhoto.setLayoutParams(rect.toLayoutParams());
        this._imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

        this._labelName = createLabelWithFont(Styles.fontName1());
        this._labelTextJob = createLabelWithFont(Styles.fontName3());
        this._labelTextJob.setTextColor(Styles.color2());
        this._labelTextCompany = createLabelWithFont(Styles.fontName3());
        this._labelTextCompany.setTextColor(Styles.colorTextAlternative1());
    }

    private TextView createLabelWithFont(Typeface typeface) {
        TextView label = new TextView(getContext());
        this.addView(label);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(Color.BLACK);
        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        // The placeholder text is measured with an effectively unlimited width to get the label's
        // single-line height, then cleared; updateState relies on that stored height for the job
        // and company labels.
        label.setText("MEASURE");

        Rect rect = new Rect();
        rect.size = customViewMeasureViewWithMaxWidth(label, 999999);
        label.setLayoutParams(rect.toLayoutParams());

        label.setText(null);

        return label;
    }

    /**
     * PropertyChangeListener
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Events from other sources are ignored; a "Photo" change reloads only the image, and any
        // other property re-runs the label layout.
        if (event.getSource() == this._user) {
            if (event.getPropertyName().equals("Photo")) {
                showPhoto();
            } else {
                updateState();
            }
        }
    }

    /**
     * View.OnClickListener
     */
    public void onClick(View view) {
        buttonClicked(view);
    }

    public ContainerUser getUser() {
        return this._user;
    }

    public void setPhoto(File photo) {
        // Compared by reference, so passing the same File object again does not reload the photo.
        if (photo != this._photo) {
            this._photo = photo;
            showPhoto();
        }
    }

    @Override
    public void setFrame(Rect frame) {
        // Each frame change re-runs updateState, which may then adjust this view's height through
        // the superclass.
        super.setFrame(frame);
        updateState();
    }

    public void setInsets(ViewGroup.MarginLayoutParams insets) {
        this._insets = insets;
        updateState();
    }
}
