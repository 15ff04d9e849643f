/*
 * Builds the template for a dialog from the class in the package of DialogBaseTemplate named after
 * the dialog's runtime class plus "Template". There is no fallback: a missing class or a missing
 * matching constructor returns null, while constructor failures are rethrown wrapped in a
 * RuntimeException.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.view.templates.DialogBaseTemplate;

import java.lang.reflect.Constructor;

public class DialogTemplateSelector
{
    public static DialogBaseTemplate selectTemplateForDialog(DialogBase dialog, Context context)
    {
        String classname = DialogBaseTemplate.class.getPackage().getName() + "." + dialog.getClass().getSimpleName() + "Template";

        Class templateClass = null;

        try {
            templateClass = Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
        }

        DialogBaseTemplate view = null;

        try {
            if (templateClass != null) {
                Constructor constructor = null;
                Constructor[] constructors = templateClass.getDeclaredConstructors();
                for (Constructor c : constructors) {
                    // The first parameter must accept the dialog's own runtime class, so a
                    // constructor typed for that concrete dialog subclass matches, unlike the
                    // container selectors, which require the parameter to accept the base type.
                    if (c.getParameterTypes() != null
                            && c.getParameterTypes().length == 2
                            && c.getParameterTypes()[0].isAssignableFrom(dialog.getClass())) {
                        constructor = c;
                        break;
                    }
                }
                if (constructor != null) {
                    view = (DialogBaseTemplate) (constructor.newInstance(dialog, context));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return view;
    }
}
