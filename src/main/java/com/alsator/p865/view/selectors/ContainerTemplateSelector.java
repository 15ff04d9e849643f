/*
 * Chooses and builds the full view template for a container by reflection, from a class in the
 * package of ContainerBaseTemplate named after the container's runtime class. If that class does
 * not load, fixed fallbacks are used. The first declared two-argument constructor whose first
 * parameter type accepts ContainerBase is then invoked with the container and context, and any
 * reflection failure is rethrown as a RuntimeException.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.view.templates.ContainerBaseTemplate;
import com.alsator.p865.view.templates.ContainerFolderTemplate;
import com.alsator.p865.view.templates.ContainerMessagesTemplate;

import java.lang.reflect.Constructor;

public class ContainerTemplateSelector
{
    public static ContainerBaseTemplate selectTemplateForContainer(ContainerBase container, Context context)
    {
        // Unlike the preview selector, the whole simple name is kept, so ContainerFolder resolves
        // to ContainerFolderTemplate.
        String classname = ContainerBaseTemplate.class.getPackage().getName() + "." + container.getClass().getSimpleName() + "Template";

        Class templateClass = null;

        try {
            templateClass = Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
        }

        // Checked in this order, so messages wins over folder for a container that is both;
        // anything else gets the base template.
        if (templateClass == null) {
            if (container instanceof ContainerMessages) {
                templateClass = ContainerMessagesTemplate.class;
            }
            else if (container instanceof ContainerFolder) {
                templateClass = ContainerFolderTemplate.class;
            }
            else {
                templateClass = ContainerBaseTemplate.class;
            }
        }

        ContainerBaseTemplate view;

        try {
            Constructor constructor = null;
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
                view = (ContainerBaseTemplate)(constructor.newInstance(container, context));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return view;
    }
}
