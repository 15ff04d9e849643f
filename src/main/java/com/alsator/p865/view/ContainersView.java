package com.alsator.p865.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.selectors.ContainerTemplateSelector;
import com.alsator.p865.view.templates.ContainerBaseTemplate;

import java.util.ArrayList;

/**
 * Shows the template of the container on top of the opened containers' stack. Templates of
 * containers further down stay alive, hidden and unloaded, so going back finds them as they were;
 * a template is disposed once its container leaves the stack.
 */
public class ContainersView extends BaseView implements ObservableStack.IObservableStackListener<ContainerBase>
{
    private ArrayList<ContainerBaseTemplate> _templates;
    private ContainerBaseTemplate _templateVisible;

    private Handler _handler;
    private boolean _isUpdatePosted;

    public ContainersView(Context context)
    {
        super(context);
    }

    @Override
    protected void initialize(Object options)
    {
        super.initialize(options);

        _templates = new ArrayList<>();
        _handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void load()
    {
        super.load();

        Model.getInstance().getOpenedContainers().addListener(this);

        // Deferred like the stack events: a template decides its bars in loadView from the user's
        // state, so the root is built only once it is on top (after the onboarding screens).
        containersViewSetNeedsUpdate();
    }

    @Override
    public void show()
    {
        super.show();

        if (_templateVisible != null && !_templateVisible.getIsVisible())
            _templateVisible.show();
    }

    @Override
    public void hide()
    {
        super.hide();

        if (_templateVisible != null && _templateVisible.getIsVisible())
            _templateVisible.hide();
    }

    @Override
    public void unload()
    {
        super.unload();

        Model.getInstance().getOpenedContainers().removeListener(this);

        if (_templateVisible != null)
            containersViewTakeDown(_templateVisible);
    }

    @Override
    public void dispose()
    {
        for (ContainerBaseTemplate template : new ArrayList<>(_templates))
            containersViewRemove(template);
        _templateVisible = null;

        super.dispose();
    }

    @Override
    protected void customViewUpdateLayout()
    {
        super.customViewUpdateLayout();

        for (ContainerBaseTemplate template : _templates)
            template.setFrame(getBounds());
    }

    /**
     * Stack events can nest (a listener or a template's load command pushes or pops while the
     * stack notifies), so they only schedule one update, which then reads the stack as it is.
     */
    private void containersViewSetNeedsUpdate()
    {
        if (_isUpdatePosted)
            return;
        _isUpdatePosted = true;

        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _isUpdatePosted = false;

                if (getIsLoaded())
                    containersViewUpdate();
            }
        });
    }

    private void containersViewUpdate()
    {
        ObservableStack<ContainerBase> stack = Model.getInstance().getOpenedContainers();
        ContainerBase top = (stack.size() > 0 ? stack.peek() : null);

        // Templates whose container has left the stack
        for (ContainerBaseTemplate template : new ArrayList<>(_templates))
        {
            if (!stack.contains(template.getContainer()))
            {
                if (template == _templateVisible)
                    _templateVisible = null;

                containersViewRemove(template);
            }
        }

        if (_templateVisible != null && _templateVisible.getContainer() == top)
            return;

        // The old template stays held while its container is still in the stack.
        if (_templateVisible != null)
        {
            containersViewTakeDown(_templateVisible);
            _templateVisible = null;
        }

        if (top == null)
            return;

        ContainerBaseTemplate template = null;
        for (ContainerBaseTemplate templateHeld : _templates)
        {
            if (templateHeld.getContainer() == top)
                template = templateHeld;
        }

        if (template == null)
        {
            template = ContainerTemplateSelector.selectTemplateForContainer(top, getContext());
            if (template == null)
            {
                Log.w("ContainersView", "No template for " + top.getClass().getSimpleName());
                return;
            }

            _templates.add(template);
            addView(template);
            template.setFrame(getBounds());
        }

        _templateVisible = template;
        template.setVisibility(View.VISIBLE);

        if (getIsLoaded() && !template.getIsLoaded())
            template.load();
        if (getIsVisible() && !template.getIsVisible())
            template.show();
    }

    private void containersViewTakeDown(ContainerBaseTemplate template)
    {
        if (template.getIsVisible())
            template.hide();
        if (template.getIsLoaded())
            template.unload();

        template.setVisibility(View.GONE);
    }

    private void containersViewRemove(ContainerBaseTemplate template)
    {
        containersViewTakeDown(template);

        _templates.remove(template);
        template.dispose();
        removeView(template);
    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object)
    {
        containersViewSetNeedsUpdate();
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase object)
    {
        containersViewSetNeedsUpdate();
    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> pathNew)
    {
        containersViewSetNeedsUpdate();
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> stack)
    {
        containersViewSetNeedsUpdate();
    }
}
