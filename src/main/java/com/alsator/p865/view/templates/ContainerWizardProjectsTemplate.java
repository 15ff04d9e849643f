/*
 * Lists a wizard's projects through the folder template, sorted by start date, with a full-width
 * header image placed in front. The sorted list is a copy of the container's children, so the
 * container's own order is untouched, and the header ImageView is built anew on each call. The
 * step shows the application name as its title and loads no tab bar.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.view.controls.CustomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContainerWizardProjectsTemplate extends ContainerFolderTemplate
{
    private ContainerWizardProjects _projectsContainer;




    /**
     * Initialization
     */
    public ContainerWizardProjectsTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    protected void initialize(Object container)
    {
        super.initialize(container);


        // The cast throws if the container is of another type; the sort also casts every child to
        // a project.
        _projectsContainer = (ContainerWizardProjects)container;
    }




    /**
     * Customization
     */
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        // Sort by date
        ArrayList<Object> itemsSorted = new ArrayList<Object>(_projectsContainer.getChildren());
        // Start dates ascend and projects without one go last, e.g. [none, B, A] with A before B
        // sorts to [A, B, none]; Collections.sort is stable, so equal dates and undated projects
        // keep their order.
        Collections.sort(itemsSorted, new Comparator<Object>()
        {
            public int compare(Object object1, Object object2)
            {
                // Resolve
                ContainerProject container1 = (ContainerProject)object1;
                ContainerProject container2 = (ContainerProject)object2;


                // Has date
                if (container1.getStartsOn() == null)
                {
                    return container2.getStartsOn() == null ? 0 : 1;
                }
                if (container2.getStartsOn() == null)
                {
                    return -1;
                }


                // Return
                return container1.getStartsOn().compareTo(container2.getStartsOn());
            }
        });


        // Header
        BitmapDrawable header = (BitmapDrawable)this.getContext().getResources().getDrawable(R.drawable.header_wizard);
        ImageView imageHeader = new ImageView(this.getContext());
        itemsSorted.add(0, imageHeader);


        // Positioning header
        CustomView.Rect rectHeader = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), 0);
        // The height keeps the drawable's aspect ratio at the content width, e.g. content 320 wide
        // and a 640 by 200 drawable give 100; the math is done in double and then truncated.
        rectHeader.size.height = (int)((double)rectHeader.width() / (double)header.getIntrinsicWidth() * (double)header.getIntrinsicHeight());
        imageHeader.setLayoutParams(rectHeader.toLayoutParams());
        imageHeader.setImageDrawable(header);


        // Return
        return itemsSorted;
    }




    /**
     * Navigation
     */
    protected String baseTemplateGetNavigtionTitle()
    {
        // Overridden
        return this.getContext().getResources().getString(R.string.main_application_name);
    }




    /**
     * Tabs
     */
    protected boolean baseTemplateLoadsBarTab()
    {
        // Never load tabs
        return false;
    }
}
