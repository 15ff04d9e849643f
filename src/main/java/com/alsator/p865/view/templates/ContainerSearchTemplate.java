package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSearch;

/**
 * Search screen: the navigation bar holds a search field whose text is the container's term, and
 * the results are listed as the children of a folder.
 */
public class ContainerSearchTemplate extends ContainerFolderTemplate
{
    private ContainerSearch _searchContainer;

    public ContainerSearchTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        _searchContainer = (ContainerSearch)container;
    }

    @Override
    public void load()
    {
        super.load();

        customViewSetTextToTextField(_barNavigationTextFieldSearch, _searchContainer.getTerm());
    }

    @Override
    protected boolean baseTemplateLoadsBarNavigationSearch()
    {
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        super.afterTextChanged(editable);

        // Only typing in the search field changes the term; setting the field from the term does
        // not come back here, as the field has no focus then.
        if (_textFieldCurrent == _barNavigationTextFieldSearch)
            _searchContainer.setTerm(editable == null ? null : editable.toString());
    }
}
