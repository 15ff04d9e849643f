package com.alsator.p865.valueObjects;

import com.content.ContentContainer;
import com.alsator.p865.commands.ICommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Messages sent to the target identifier, with the text and image of the message being written.
 */
public class ContainerMessages extends ContainerFolder {

    // Constructor
    public ContainerMessages() {
        super();
    }

    // Properties
    private String _targetIdentifier;
    public String getTargetIdentifier() {
        return _targetIdentifier;
    }
    public void setTargetIdentifier(String value) {
        _targetIdentifier = value;
    }
    public static final String PropertyText = "text";
    private String _text;
    public String getText() {
        return _text;
    }
    /**
     * Sends "text" only when the value changes, including a change to null.
     */
    public void setText(String value) {
        if (!Objects.equals(value, _text)) {
            _text = value;
            notify(PropertyText);
        }
    }
    public static final String PropertyImage = "image";
    private File _image;
    public File getImage() {
        return _image;
    }
    /**
     * Sends "image" only when the value changes, so setting an equal file again sends nothing.
     */
    public void setImage(File value) {
        if (!Objects.equals(value, _image)) {
            _image = value;
            notify(PropertyImage);
        }
    }

    /**
     * A message list without messages to load gets null from the handler, but its readers expect a
     * list, so null is stored as an empty list.
     */
    @Override
    public void setChildren(ArrayList<ContentContainer> value) {
        super.setChildren(value != null ? value : new ArrayList<ContentContainer>());
    }

    // Commands
    private ICommand _commandSubmit;
    public ICommand getCommandSubmit() {
        return _commandSubmit;
    }
    public void setCommandSubmit(ICommand value) {
        _commandSubmit = value;
    }
}
