package com.talrarex.ldap;

/**
 * Reasons a directory server gives for a refused bind (the "data" code of its message), each with
 * the key of its explanation.
 */
public enum LdapErrorCodes {

    USER_NOT_FOUND("525"),
    INVALID_CREDENTIALS("52e"),
    PASSWORD_EXPIRED("532"),
    ACCOUNT_DISABLED("533"),
    ACCOUNT_EXPIRED("701"),
    PASSWORD_MUST_CHANGE("773"),
    ACCOUNT_LOCKED("775"),
    LDAP_PASSWORD_EXPIRES_SOON(null),
    UNKNOWN(null);

    private final String dataCode;

    LdapErrorCodes(String dataCode) {
        this.dataCode = dataCode;
    }

    public String getErrorMessage() {
        return "ldap.error." + name();
    }

    public static LdapErrorCodes fromMessage(String message) {
        for (LdapErrorCodes code : values()) {
            if (code.dataCode != null && message != null && message.contains("data " + code.dataCode)) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
