/*
 * Describes a link: a Types value for the kind of destination, the target's name read from a
 * string property, and an optional resolved target container.
 */
package com.alsator.p865.valueObjects;

public class ContainerLink extends ContainerBase {
    
    // Constructor
    public ContainerLink() {
        super();
    }
    
    // Types
    public enum Types {
        Unknown,
        Container,
        Website,
        Logout,
        QRCode,
        Agenda,
        Pictures,
        Profile,
        Moments,
        Inbox,
        Contacts,
        Tabs,
        Home,
        Dashboard,
        Feed,
        FeedPost,
        Chatbot,
        Concierge,
        Search,
        Notifications,
        Scan
    }
    
    // Properties
    private Types _type = Types.Unknown;
    /**
     * Starts as Types.Unknown; neither setter in this class notifies.
     */
    public Types getType() {
        return _type;
    }
    public void setType(Types value) {
        _type = value;
    }
    /**
     * The TargetName text and the object from setTarget are kept apart, so the name can be present
     * while getTarget is still null.
     */
    public String getTargetName() {
        return readProperty("TargetName");
    }
    private ContainerBase _target;

    public ContainerBase getTarget() {
        return _target;
    }
    public void setTarget(ContainerBase value) {
        _target = value;
    }
}
