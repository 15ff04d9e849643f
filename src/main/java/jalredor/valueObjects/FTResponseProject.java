/*
 * Response object for one project, exposing its database id, identifier, name and interface URL as
 * typed accessors over inherited properties. It is also the element type of the user response's
 * project list.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

public class FTResponseProject extends FTResponse {

    /**
     * Public constant naming the key that holds the database id. Both accessors use it, so other
     * code can refer to that key without repeating the literal.
     */
    public final static String DbIdProperty = "Id";

    public Integer getDbId() {
        return getPropertyInteger(DbIdProperty);
    }
    public void setDbId(Integer dbId) {
        this.setProperty(DbIdProperty, dbId);
    }

    public String getIdentifier() {
        return getPropertyString("Identifier");
    }
    public void setIdentifier(String identifier) {
        this.setProperty("Identifier", identifier);
    }

    public String getName() { return getPropertyString("Name"); }
    public void setName(String name) {
        this.setProperty("Name", name);
    }

    public String getInterfaceURL() {
        return getPropertyString("InterfaceURL");
    }
    public void setInterfaceURL(String interfaceURL) {
        this.setProperty("InterfaceURL", interfaceURL);
    }

}
