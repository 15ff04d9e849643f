package com.content;

/**
 * Chooses the container object for a type read from the project data.
 */
public interface IContentHandlerDataSource {

    ContentContainer createContainerForType(String type);

}
