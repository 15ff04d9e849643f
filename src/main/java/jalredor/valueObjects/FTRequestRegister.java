/*
 * Extends the user request with the extra fields a registration carries: a flag to skip password
 * rules, company and role ids, and a language code. Each accessor pair reads and writes one
 * inherited property under a fixed string key.
 */
package jalredor.valueObjects;

public class FTRequestRegister extends FTRequestUser {
    public boolean getIgnorePasswordRules() {
        return getPropertyBoolean("IgnorePasswordRules");
    }
    public void setIgnorePasswordRules(boolean ignorePasswordRules) {
        setProperty("IgnorePasswordRules", ignorePasswordRules);
    }
    /**
     * The ids are boxed Integers, so callers can pass null instead of a number.
     */
    public Integer getCompanyId() {
        return getPropertyInteger("CompanyId");
    }
    public void setCompanyId(Integer companyId) {
        setProperty("CompanyId", companyId);
    }
    public Integer getRoleId() {
        return getPropertyInteger("RoleId");
    }
    public void setRoleId(Integer roleId) {
        setProperty("RoleId", roleId);
    }
    public String getLanguageCode() {
        return getPropertyString("LanguageCode");
    }
    public void setLanguageCode(String languageCode) {
        setProperty("LanguageCode", languageCode);
    }
}
