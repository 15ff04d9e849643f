/*
 * Signature entry holding button text read from a property, editable text with change
 * notification, a metadata id and a save command slot.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerSignature extends ContainerBase {
    
    // Constructor
    public ContainerSignature() {
        super();
    }
    
    // Properties
    private Integer _metadataId;
    /**
     * The MetadataId string property and the Integer field behind getMetadataId are independent.
     * Nothing here parses one into the other, and the Integer can be null.
     */
    public String getMetadataIdString() {
        return readProperty("MetadataId");
    }
    public Integer getMetadataId() {
        return _metadataId;
    }
    public void setMetadataId(Integer value) {
        _metadataId = value;
    }
    public String getTextButton() {
        return readProperty("TextButton");
    }
    public static final String PropertyText = "text";
    private String _text;
    public String getText() {
        return _text;
    }
    /**
     * Reference compare on String, as in the login setters, so equal text in a new object still
     * notifies.
     */
    public void setText(String value) {
        if (value != _text) {
            _text = value;
            notify(PropertyText);
        }
    }
    
    // Commands
    private ICommand _commandSave;
    public ICommand getCommandSave() {
        return _commandSave;
    }
    public void setCommandSave(ICommand value) {
        _commandSave = value;
    }
}
