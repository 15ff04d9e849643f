/*
 * Keeps one dialog template on screen that matches the model's current dialog. load registers for
 * the model's dialog property and builds the template for the dialog already present, without
 * animation. Each change is posted to the main looper and, while still loaded, rebuilds with a
 * fade-in. dialogViewUpdate tears down the old template, picks a new one for the dialog, sizes it
 * to this view and replays this view's loaded and visible state on it. show and hide forward to
 * the template, and unload and dispose remove it and forget the dialog, so a later load rebuilds
 * it.
 */
package com.alsator.p865.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.view.selectors.DialogTemplateSelector;
import com.alsator.p865.view.templates.DialogBaseTemplate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Shows the model's dialog over everything else. Without a dialog it is gone, so touches reach the
 * containers below; with one it takes every touch.
 */
public class DialogView extends BaseView implements PropertyChangeListener
{
    /**
     * Dialog the current template was built for, compared by identity with the model's dialog so
     * that an unchanged dialog is not rebuilt.
     */
    private DialogBase _dialog;
    /**
     * Child template for _dialog; null when there is no dialog or the selector found no template
     * for it.
     */
    private DialogBaseTemplate _template;

    private Handler _handler;

    public DialogView(Context context)
    {
        super(context);
    }

    @Override
    protected void initialize(Object options)
    {
        super.initialize(options);

        // Created here, before load registers the listener, because propertyChange posts every
        // change through this main-looper handler.
        _handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setClickable(true);
        setVisibility(View.GONE);
    }

    @Override
    public void load()
    {
        super.load();

        Model.getInstance().addPropertyChangeListener(Model.PropertyDialog, this);

        // The dialog already in the model at load time appears without a fade.
        dialogViewUpdate(false);
    }

    @Override
    public void show()
    {
        super.show();

        // The visibility check avoids showing the template twice, since dialogViewUpdate already
        // shows it when this view is visible.
        if (_template != null && !_template.getIsVisible())
        {
            _template.show();
            _template.showCompleted(false);
        }
    }

    @Override
    public void hide()
    {
        super.hide();

        if (_template != null && _template.getIsVisible())
            _template.hide();
    }

    @Override
    public void unload()
    {
        super.unload();

        Model.getInstance().removePropertyChangeListener(Model.PropertyDialog, this);

        // Clearing _dialog as well means the next load rebuilds a template even if the model still
        // holds the same dialog object.
        dialogViewRemoveTemplate();
        _dialog = null;
    }

    @Override
    public void dispose()
    {
        dialogViewRemoveTemplate();
        _dialog = null;

        super.dispose();
    }

    @Override
    protected void customViewUpdateLayout()
    {
        super.customViewUpdateLayout();

        if (_template != null)
            _template.setFrame(getBounds());
    }

    private void dialogViewUpdate(boolean animated)
    {
        DialogBase dialog = Model.getInstance().getDialog();
        // Identity check only, so a dialog whose own fields change keeps its template.
        if (dialog == _dialog)
            return;

        // Removal also sets GONE, so a null dialog or a missing template leaves this view gone and
        // lets touches through.
        dialogViewRemoveTemplate();
        _dialog = dialog;

        if (dialog == null)
            return;

        // There is no fallback template: an unknown dialog type shows nothing.
        _template = DialogTemplateSelector.selectTemplateForDialog(dialog, getContext());
        if (_template == null)
        {
            Log.w("DialogView", "No template for " + dialog.getClass().getSimpleName());
            return;
        }

        addView(_template);
        _template.setFrame(getBounds());
        setVisibility(View.VISIBLE);

        // load before show: templates prepare their subviews in load and reveal them in show.
        if (getIsLoaded())
            _template.load();
        // Shown only if this view is visible; otherwise show() reveals it later, without
        // animation.
        if (getIsVisible())
        {
            _template.show();

            if (animated)
            {
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(_template.getDefaultAnimationDuration());
                _template.startAnimation(animation);
            }

            // Called after the fade has started, with the animated flag passed on.
            _template.showCompleted(animated);
        }
    }

    private void dialogViewRemoveTemplate()
    {
        // Runs before the null check so that every call leaves the view gone, even when there is
        // no template.
        setVisibility(View.GONE);

        if (_template == null)
            return;

        // The field is cleared before teardown, so layout, show and hide skip the template while
        // it is being taken apart.
        DialogBaseTemplate template = _template;
        _template = null;

        // Teardown reverses setup: hide, unload, dispose, then remove from the hierarchy.
        if (template.getIsVisible())
            template.hide();
        if (template.getIsLoaded())
            template.unload();
        template.dispose();
        removeView(template);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Changes may come from any thread and from inside a command; the view follows on the UI
        // thread, reading the dialog the model has then.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable may run after unload; the check drops it then, so nothing is
                // rebuilt on an unloaded view.
                if (getIsLoaded())
                    dialogViewUpdate(true);
            }
        });
    }
}
