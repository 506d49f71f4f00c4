package com.talrarex.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Who is logging in: the login and password, and for an LDAP login the domain's id and name.
 */
@Getter
@AllArgsConstructor
public class WorkflowPrincipal {

    private final String username;

    private final String password;

    private final String domainId;

    private final String domainName;

    public WorkflowPrincipal(String username, String password) {
        this(username, password, null, null);
    }
}
