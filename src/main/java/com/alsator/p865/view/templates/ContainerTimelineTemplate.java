/*
 * Shows a timeline as a folder of child templates, each chosen by the timeline selector for its
 * container. While the timeline is shown, a handler re-runs updateState on the visible child
 * templates every 5 seconds; hide stops this. A Post button is added to the navigation bar when
 * the post command can run at the time the bar loads. The button's busy and enabled state follow
 * the container's isLoading property through updateState, which propertyChange triggers when that
 * property changes.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerTimelineTemplate extends ContainerFolderTemplate {
    private CustomButton _buttonPost;
    private Handler _timerUpdateState;

    // MARK: - Initialization

    public ContainerTimelineTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // MARK: - View

    @Override
    protected void updateState() {
        super.updateState();

        if (_buttonPost != null) {
            // Busy mirrors loading. The enabled flag is only recomputed while not busy, so during
            // loading it keeps whatever value it had before.
            _buttonPost.setIsBusy(_folderContainer.getIsLoading());

            if (!_buttonPost.getIsBusy()) {
                // Assumes a post command exists whenever the button does. The button is only
                // created when getCommandPost was non-null at load time.
                _buttonPost.setEnabled(_folderContainer.getCommandPost().canExecute(null));
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v == _buttonPost) {
            String targetIdentifier = null;
            // Only a ContainerMessages folder carries a target identifier; for any other folder
            // the post command runs with null.
            if (_folderContainer instanceof ContainerMessages) {
                targetIdentifier = ((ContainerMessages)_folderContainer).getTargetIdentifier();
            }

            _folderContainer.getCommandPost().execute(targetIdentifier);
        }
    }

    private void updateTemplates() {
        // Only children that are ContainerBaseTemplate instances are refreshed; other visible
        // objects are skipped.
        for (Object object : _childrenVisible) {
            if (object instanceof ContainerBaseTemplate) {
                ((ContainerBaseTemplate)object).updateState();
            }
        }
    }

    @Override
    public void show() {
        super.show();

        // Refreshes the children once right away so the first update does not wait for the first 5
        // second tick.
        updateTemplates();

        startTimerUpdateState();
    }

    // Refreshes the visible templates every 5 seconds
    private void startTimerUpdateState() {

        final ContainerTimelineTemplate thisTemplate = this;

        // A new Handler is created on every round. Each round removes any pending callbacks on the
        // current handler and then schedules the next round on a fresh one, so at most one pending
        // refresh exists per chain.
        _timerUpdateState = new Handler();
        _timerUpdateState.postDelayed(new Runnable() {
            public void run() {
                updateTemplates();

                _timerUpdateState.removeCallbacksAndMessages(null);
                thisTemplate.startTimerUpdateState();
            }
        }, 5000);
    }

    @Override
    public void hide() {
        super.hide();

        // Cancels the pending refresh and drops the handler, which ends the repeating chain
        // started by show.
        _timerUpdateState.removeCallbacksAndMessages(null);
        _timerUpdateState = null;
    }

    // MARK: - Folder Template

    @Override
    protected Object folderTemplateViewForChild(Object child) {
        return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase)child, getContext());
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child) {
        return Styles.marginDefault();
    }

    // MARK: - Container Template

    @Override
    protected String baseTemplateGetNavigtionTitle() {
        if (_folderContainer.getTitle() == null || _folderContainer.getTitle().isEmpty()) {
            // Falls back to the localized timeline title when the folder title is null or empty.
            return getContext().getResources().getString(R.string.TimelineNavigationTitle);
        }

        return super.baseTemplateGetNavigtionTitle();
    }

    @Override
    protected void baseTemplateLoadBarNavigation() {
        super.baseTemplateLoadBarNavigation();

        // The button is created only if posting is possible when the bar loads. If the command
        // becomes executable later, no button appears until the bar loads again.
        if (_folderContainer.getCommandPost() != null && _folderContainer.getCommandPost().canExecute(null)) {
            _buttonPost = baseViewCreateButtonWithText(R.string.TimelinePost);
            _barNavigation.addView(_buttonPost);

            _buttonPost.getBusyIndicator().setStyle(2);

            _buttonPost.setBackgroundColor(Color.TRANSPARENT);
            _buttonPost.getTextLabel().setTextColor(Styles.colorWhite());
            _buttonPost.getTextLabel().setTypeface(Styles.fontName1());
            _buttonPost.sizeToFit();

            // Places the button's right edge one default margin in from the bar's right edge,
            // centred vertically. For example, a 320 px bar, a 60 px button and a 10 px margin
            // give a centre x of 320 - 30 - 10 = 280.
            CustomView.Point buttonPostCenter = new CustomView.Point(_barNavigation.getBounds().width() - _buttonPost.getFrame().width() / 2 - Styles.marginDefault(), _barNavigation.getFrame().height() / 2);
            _buttonPost.setCenter(buttonPostCenter);
        }
    }

    // MARK: - Observing

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Reacts only to isLoading changes from this template's own container; everything else is
        // handled by the superclass alone.
        if (evt.getSource() == _folderContainer && evt.getPropertyName().equals("isLoading")) {
            updateState();
        }
    }
}
