/*
 * Response object for a user, carrying the id, login identifier, role, mail, device id, language
 * code and the user's projects. Each value is read from an inherited property under a string key,
 * and the projects come back as a list of project responses.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

import java.util.List;

public class FTResponseUser extends FTResponse {

    /**
     * The identifier accessors use the key "Id", not "Identifier".
     */
    public Integer getIdentifier() { return getPropertyInteger("Id"); }
    public void setIdentifier(Integer identifier) {
        this.setProperty("Id", identifier);
    }

    public String getLoginIdentifier() {
        return getPropertyString("LoginIdentifier");
    }
    public void setLoginIdentifier(String loginIdentifier) {
        this.setProperty("LoginIdentifier", loginIdentifier);
    }

    public Integer getRoleId() {
        return getPropertyInteger( "RoleId" );
    }
    public void setRoleId(Integer roleId) {
        this.setProperty("RoleId", roleId);
    }

    public String getMail() {
        return getPropertyString("Mail");
    }
    public void setMail(String mail) {
        this.setProperty("Mail", mail);
    }

    public Integer getDeviceId() { return getPropertyInteger("DeviceId"); }
    public void setDeviceId(Integer deviceId) {
        this.setProperty("DeviceId", deviceId);
    }

    public String getLanguageCode() {
        return getPropertyString("LanguageCode");
    }
    public void setLanguageCode(String languageCode) {
        this.setProperty("LanguageCode", languageCode);
    }

    /**
     * The cast is unchecked, so list elements are not verified here. A list holding other types
     * fails only when an element is used as a project. This class only reads this key.
     */
    public List<FTResponseProject> getProjects() {
        return (List<FTResponseProject>)getProperty("Projects");
    }

}
