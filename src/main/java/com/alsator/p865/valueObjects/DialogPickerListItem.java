package com.alsator.p865.valueObjects;

/**
 * Entry of a DialogPickerList: the text shown, an optional icon and the value passed back.
 */
public class DialogPickerListItem
{
    private String _name;
    private Object _value;
    /**
     * Drawable resource id; 0 means no icon.
     */
    private int _imageResIdIcon;

    public DialogPickerListItem(String name, Object value)
    {
        this(name, value, 0);
    }

    public DialogPickerListItem(String name, Object value, int imageResIdIcon)
    {
        _name = name;
        _value = value;
        _imageResIdIcon = imageResIdIcon;
    }

    public String getName()
    {
        return _name;
    }

    public Object getValue()
    {
        return _value;
    }

    public int getImageResIdIcon()
    {
        return _imageResIdIcon;
    }
}
