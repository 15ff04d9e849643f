/*
 * Request object for user actions, holding login credentials, the project id and device details.
 * Every getter and setter reads or writes one inherited property under a string key that matches
 * the accessor name. The registration request builds on this class, so these fields are shared by
 * both.
 */
package jalredor.valueObjects;

import jalredor.FTRequest;

public class FTRequestUser extends FTRequest {

    public String getLoginIdentifier() {
        return getPropertyString("LoginIdentifier");
    }
    public void setLoginIdentifier(String loginIdentifier) {
        setProperty("LoginIdentifier", loginIdentifier);
    }

    /**
     * Project and device ids are boxed Integers, so a caller can set null and the getter may
     * return null.
     */
    public Integer getProjectId() {
        return getPropertyInteger("ProjectId");
    }
    public void setProjectId(Integer projectId) {
        this.setProperty("ProjectId", projectId);
    }

    public String getLoginName() {
        return getPropertyString("LoginName");
    }
    public void setLoginName(String loginName) {
        this.setProperty("LoginName", loginName);
    }

    /**
     * The password sits in the same property store as every other field of the request.
     */
    public String getPassword() {
        return getPropertyString("Password");
    }
    public void setPassword(String password) {
        this.setProperty("Password", password);
    }

    /**
     * The device fields below describe the calling device: its id, token, model, operating system
     * type and version, and language code. Each one is a separate key, so a caller sets only the
     * ones it has.
     */
    public Integer getDeviceId() {
        return getPropertyInteger("DeviceId");
    }
    public void setDeviceId(Integer deviceId) {
        this.setProperty("DeviceId", deviceId);
    }

    public String getDeviceToken() {
        return getPropertyString("DeviceToken");
    }
    public void setDeviceToken(String deviceToken) {
        this.setProperty("DeviceToken", deviceToken);
    }

    public String getDeviceModel() {
        return getPropertyString("DeviceModel");
    }
    public void setDeviceModel(String deviceModel) {
        this.setProperty("DeviceModel", deviceModel);
    }

    public String getDeviceOSType() { return getPropertyString("DeviceOSType"); }
    public void setDeviceOSType(String deviceOSType) {
        this.setProperty("DeviceOSType", deviceOSType);
    }

    public String getDeviceOSVersion() {
        return getPropertyString("DeviceOSVersion");
    }
    public void setDeviceOSVersion(String deviceOSVersion) {
        this.setProperty("DeviceOSVersion", deviceOSVersion);
    }

    public String getDeviceLanguageCode() {
        return getPropertyString("DeviceLanguageCode");
    }
    public void setDeviceLanguageCode(String deviceLanguageCode) {
        this.setProperty("DeviceLanguageCode", deviceLanguageCode);
    }

}
