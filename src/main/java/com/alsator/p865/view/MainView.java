package com.alsator.p865.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.view.controls.CustomView;

/**
 * Root view. Children are added in paint order: background image, then the containers view, then
 * the dialog view, so the dialog always draws on top.
 */
public class MainView extends BaseView {
    private ContainersView _viewControllerContainers;
    private CustomView _viewDialog;

    private Rect _boundsLayout;
    private int _heightBeforeKeyboard = 0;

    public MainView(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Object parameters) {
        super.initialize(parameters);

        // Creating the layout bounds.
        _boundsLayout = new Rect();
    }

    @Override
    public void dispose() {
        // Disposing a viewControllerContainers, which runs the templates' unload commands.
        _viewControllerContainers.dispose();

        // Disposing a viewDialog.
        _viewDialog.dispose();

        super.dispose();
    }

    @Override
    public void load() {
        super.load();

        // Loading a viewControllerContainers.
        _viewControllerContainers.load();

        // Loading a viewDialog.
        _viewDialog.load();
    }

    @Override
    public void show() {
        super.show();

        // Showing a viewControllerContainers.
        _viewControllerContainers.show();

        // Showing a viewDialog.
        _viewDialog.show();
    }

    @Override
    public void hide() {
        super.hide();

        // Hiding a viewControllerContainers.
        _viewControllerContainers.hide();

        // Hiding a viewDialog.
        _viewDialog.hide();
    }

    @Override
    public void unload() {
        super.unload();

        // Unloading a viewControllerContainers.
        _viewControllerContainers.unload();

        // Unloading a viewDialog.
        _viewDialog.unload();
    }

    @Override
    protected void loadView() {
        super.loadView();

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Setting the background data.
        final ImageView imageViewBackground = new ImageView(getContext());
        addView(imageViewBackground);
        imageViewBackground.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewBackground.setImageResource(R.drawable.app_background);

        _viewControllerContainers = new ContainersView(getContext());
        addView(_viewControllerContainers);

        // Setting an initial layout.
        _viewControllerContainers.setFrame(getBounds());

        _viewDialog = new DialogView(getContext());
        addView(_viewDialog);

        // Setting an initial layout.
        _viewDialog.setFrame(getBounds());
    }

    @Override
    protected void onSizeChanged(int w, int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero old width means this is the first size pass, so there is no earlier height to
        // compare against.
        if (oldw == 0) {
            return;
        }

        // Posted so the keyboard handling runs after the current layout pass has finished.
        post(new Runnable() {
            @Override
            public void run() {
                // The first old height seen is kept as the height without a keyboard. Example: the
                // baseline is 1920 and the view shrinks to 1200, so the keyboard is shown with
                // height 720.
                if (_heightBeforeKeyboard == 0) {
                    _heightBeforeKeyboard = oldh;
                }

                // If the old height is below the baseline, a keyboard was already open. Its
                // previous height is reported as hidden before any new height is reported.
                // Example: old height 1200 gives a hide of 720.
                if (oldh != _heightBeforeKeyboard) {
                    baseViewKeyboardDidHideWithHeight(_heightBeforeKeyboard - oldh);
                }

                if (h < _heightBeforeKeyboard) {
                    baseViewKeyboardDidShowWithHeight(_heightBeforeKeyboard - h);
                }
            }
        });
    }

    /**
     * Returns the cached rect. Before the first customViewUpdateLayout this is the Rect created in
     * initialize, and loadView uses that value for the children's initial frames.
     */
    @Override
    public Rect getBounds() {
        return _boundsLayout;
    }

    @Override
    protected void customViewUpdateLayout() {
        super.customViewUpdateLayout();

        // Setting the boundsLayout data first, so the children receive the new bounds in this pass.
        _boundsLayout = super.getBounds();

        // The null checks cover calls made before loadView creates the children.
        if(_viewControllerContainers != null) {
            // Settings the viewControllerContainers's frame.
            _viewControllerContainers.setFrame(getBounds());
        }

        if(_viewDialog != null) {
            _viewDialog.setFrame(getBounds());
        }

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void baseViewKeyboardDidShowWithHeight(int height) {
        super.baseViewKeyboardDidShowWithHeight(height);

        // Sending the keyboard data to all sub-views.
        for (BaseView view : baseViewGetAllSubViewsOfClass(BaseView.class)) {
            view.baseViewKeyboardDidShowWithHeight(height);
        }
    }

    @Override
    public void baseViewKeyboardDidHideWithHeight(int height) {
        super.baseViewKeyboardDidHideWithHeight(height);

        // Sending the keyboard data to all sub-views.
        for (BaseView view : baseViewGetAllSubViewsOfClass(BaseView.class)) {
            view.baseViewKeyboardDidHideWithHeight(height);
        }
    }
}
