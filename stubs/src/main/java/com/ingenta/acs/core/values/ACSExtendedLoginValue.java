/* Stand-in for the access control system's client library (outside code that cannot be had). */
package com.ingenta.acs.core.values;

/**
 * Stand-in for the access control system's login "with full details" (outside library, not
 * available here): a login that also carries its password, as put into password reminder mail.
 */
public class ACSExtendedLoginValue extends ACSLoginValue {

    private static final long serialVersionUID = 1L;

    private String password;

    public ACSExtendedLoginValue(ACSLoginValue login, String password) {
        super(login);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
