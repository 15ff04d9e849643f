/*
 * Chooses and builds the timeline template for a container by reflection. Its static method hides
 * the inherited one rather than overriding it, and it does not unwrap links first. The lookup name
 * uses a "ContainerTimeline" prefix in the package of ContainerPreviewBaseTemplate. User
 * containers fall back to the timeline user template, and all others fall back to the timeline
 * base template.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerTimelineBaseTemplate;
import com.alsator.p865.view.templates.ContainerTimelineUserTemplate;

import java.lang.reflect.Constructor;

public class ContainerTimelineTemplateSelector extends ContainerPreviewTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(ContainerBase container, Context context)
    {
        // Every "Container" in the simple name is removed, so ContainerUser becomes
        // ContainerTimelineUserTemplate.
        String classname = ContainerPreviewBaseTemplate.class.getPackage().getName() + "." + "ContainerTimeline" + container.getClass().getSimpleName().replace("Container", "") + "Template";

        Class templateClass = null;

        try {
            templateClass = Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
        }

        if (templateClass == null) {
            if (container instanceof ContainerUser) {
                templateClass = ContainerTimelineUserTemplate.class;
            }
        }

        ContainerPreviewBaseTemplate view;
        try {
            Constructor constructor = null;
            if (templateClass == null) {
                templateClass = ContainerTimelineBaseTemplate.class;
            }
            Constructor[] constructors = templateClass.getDeclaredConstructors();
            for (Constructor c : constructors) {
                if (c.getParameterTypes() != null
                        && c.getParameterTypes().length == 2
                        && c.getParameterTypes()[0].isAssignableFrom(ContainerBase.class)) {
                    constructor = c;
                    break;
                }
            }
            if (constructor == null) {
                view = null;
            }
            else {
                // A loaded class that is not a ContainerPreviewBaseTemplate fails this cast, and
                // the ClassCastException comes back wrapped in a RuntimeException; when no
                // constructor matches, the result is null.
                view = (ContainerPreviewBaseTemplate)(constructor.newInstance(container, context));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return view;
    }
}
