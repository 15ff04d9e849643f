package jalredor;

/**
 * Message whose content is its property map. "ClassIdentifier" carries the simple class name, so
 * the receiving side can choose the message class.
 */
public class FTMessage extends FTProperties {

    public FTMessage() {
        super();
        setProperty("ClassIdentifier", getClass().getSimpleName());
    }

}
