/*
 * Picks an Authenticator by whether an external result was supplied and whether the principal
 * names a domain.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

/**
 * The authenticator of a login: LDAP for a domain login, else the internal one.
 */
public class AuthenticatorFactory {

    public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        return getAuthenticator(principal, session, null);
    }

    public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult external) {
        // An external result wins over the domain, so an SSO login that carries a domain id still
        // goes to InternalAuthenticator.
        if (external == null && principal.getDomainId() != null) {
            return new LdapAuthenticator(principal, session);
        }
        return new InternalAuthenticator(principal, session, external);
    }
}
