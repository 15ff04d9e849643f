/*
 * Session details: the folder's sorted children followed by the session's speakers.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;

import java.util.ArrayList;

/**
 * A session's details: its children, then its speakers.
 */
public class ContainerSessionTemplate extends ContainerFolderTemplate {

    public ContainerSessionTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren() {
        ArrayList<Object> children = super.folderTemplateGetSortedChilren();
        // A null list from the folder is returned as is; the speakers are appended unsorted after
        // the children.
        if (children != null && ((ContainerSession) _folderContainer).getSpeakers() != null) {
            children.addAll(((ContainerSession) _folderContainer).getSpeakers());
        }
        return children;
    }
}
