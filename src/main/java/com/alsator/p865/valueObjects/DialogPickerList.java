/*
 * Model for a picker dialog that holds the offered items and the current choice.
 */
package com.alsator.p865.valueObjects;

import java.util.List;

public class DialogPickerList extends DialogBase
{
	public static final String PropertyItems = "items";
	public static final String PropertySelectedItem = "item";

	private List<DialogPickerListItem> _items;
	private DialogPickerListItem _selectedItem;

	public DialogPickerList(List<DialogPickerListItem> items, DialogPickerListItem selectedItem)
	{
		_items = items;
		_selectedItem = selectedItem;
	}

	public List<DialogPickerListItem> getItems()
	{
		return _items;
	}

	public void setItems(List<DialogPickerListItem> v)
	{
		_items = v;
	}

	public DialogPickerListItem getSelectedItem()
	{
		return _selectedItem;
	}

	/**
	 * Compares by reference. On a real change, both the previous and the new item go to notify so
	 * listeners see the transition. The constructor and setItems assign without any notify.
	 */
	public void setSelectedItem(DialogPickerListItem v)
	{
		if (_selectedItem != v)
		{
			DialogPickerListItem selectedItemOld = _selectedItem;
			_selectedItem = v;
			notify(PropertySelectedItem, selectedItemOld, v);
		}
	}
}
