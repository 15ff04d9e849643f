/*
 * Holds a name and a text value in two mutable fields that start as null; ContentHandler fills
 * them from a Property element's name attribute and text.
 */
package com.content;

/**
 * Named text value of a container.
 */
public class ContentProperty {

    private String _name;
    private String _value;

    public ContentProperty() {
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        this._value = value;
    }

}
