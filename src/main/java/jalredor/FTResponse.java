/*
 * Response message exposing "StatusCode" and "StatusMessage" as properties; the code reads back as
 * an Integer even when parsed JSON stored a Double.
 */
package jalredor;

public class FTResponse extends FTMessage {

	public Integer getStatusCode() {
        return getPropertyInteger("StatusCode");
    }

	public void setStatusCode(Integer statusCode) {
        setProperty("StatusCode", statusCode);
    }

	public String getStatusMessage() {
        return getPropertyString("StatusMessage");
    }

	public void setStatusMessage(String statusMessage) {
        setProperty("StatusMessage", statusMessage);
    }

}
