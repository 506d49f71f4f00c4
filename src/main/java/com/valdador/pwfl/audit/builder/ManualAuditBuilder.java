package com.valdador.pwfl.audit.builder;

/**
 * An audit builder for requests that have no logged user yet (logins): the user name is given.
 */
public class ManualAuditBuilder extends AuditBuilder {

    public static ManualAuditBuilder getInstance() {
        return new ManualAuditBuilder();
    }

    public ManualAuditBuilder username(String username) {
        this.username = username;
        return this;
    }
}
