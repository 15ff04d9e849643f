package com.alsator.p865.valueObjects;

/**
 * Messages list that shows the notifications sent to the user.
 */
public class ContainerNotifications extends ContainerMessages {

    // Constructor
    public ContainerNotifications() {
        super();
    }
}
