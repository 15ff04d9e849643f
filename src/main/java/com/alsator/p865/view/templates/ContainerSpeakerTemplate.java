/*
 * Builds a speaker's child list: the children the user template yields, with the speaker's
 * sessions appended after them.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSpeaker;

import java.util.ArrayList;

/**
 * A speaker as a user, followed by the speaker's sessions.
 */
public class ContainerSpeakerTemplate extends ContainerUserTemplate {

    public ContainerSpeakerTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> children = super.folderTemplateGetSortedChilren();
        // A speaker with no session list keeps just the user children; the cast throws if the
        // container is not a ContainerSpeaker.
        if (((ContainerSpeaker) _folderContainer).getSessions() != null) {
            children.addAll(((ContainerSpeaker) _folderContainer).getSessions());
        }
        return children;
    }
}
