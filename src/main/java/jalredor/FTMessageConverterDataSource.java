package jalredor;

/**
 * Creates the message for a "ClassIdentifier" read from JSON; null leaves the choice to the
 * converter.
 */
public interface FTMessageConverterDataSource {

    FTMessage createMessageForClassIdentifier(String classIdentifier);

}
