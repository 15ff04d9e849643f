/*
 * Chooses and builds the preview template for a container by reflection. Links that are not live
 * banners and have a target are first replaced by that target. The template class name is then
 * derived from the container's runtime class, with the user or default template as the fallback
 * when that class does not load. The first declared two-argument constructor whose first parameter
 * accepts a ContainerBase is called with the container and context.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLiveBanner;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewDefaultTemplate;
import com.alsator.p865.view.templates.ContainerPreviewUserTemplate;

import java.lang.reflect.Constructor;

public class ContainerPreviewTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(ContainerBase container, Context context)
    {
        // Recursion stops at a non-link, at a live banner or at a link whose target is null, so
        // the preview shows what a link points at rather than the link itself.
        if (container instanceof ContainerLink
                && !(container instanceof ContainerLiveBanner)
                && ((ContainerLink)container).getTarget() != null) {
            container = ((ContainerLink)container).getTarget();
            return selectTemplateForContainer(container, context);
        }

        // Every "Container" in the simple name is removed, so ContainerUser gives the name
        // ContainerPreviewUserTemplate in the package of ContainerPreviewBaseTemplate.
        String classname = ContainerPreviewBaseTemplate.class.getPackage().getName() + "." + "ContainerPreview" + container.getClass().getSimpleName().replace("Container", "") + "Template";

        Class templateClass = null;

        try {
            templateClass = Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
        }


        if (templateClass == null) {
            if (container instanceof ContainerUser) {
                templateClass = ContainerPreviewUserTemplate.class;
            }
            else {
                templateClass = ContainerPreviewDefaultTemplate.class;
            }
        }

        ContainerPreviewBaseTemplate view;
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
            // Returns null rather than throwing when no constructor matches; a constructor whose
            // first parameter is a ContainerBase subclass does not match, because ContainerBase is
            // not assignable to it.
            if (constructor == null) {
                view = null;
            }
            else {
                view = (ContainerPreviewBaseTemplate)(constructor.newInstance(container, context));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return view;
    }
}
