/*
 * Authenticates by opening and at once closing a JNDI directory context with simple-bind
 * credentials built from the domain's settings. When the bind fails, the exception text and its
 * LdapErrorCodes value stay in fields that callers read through the Lombok getters after
 * authenticate returns.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.util.SpringContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpSession;

import lombok.Getter;

/**
 * A login of a domain user: a bind as uid=login,baseDn to the domain's LDAP server. The local
 * user is "domainName/login".
 */
@Getter
public class LdapAuthenticator extends AbstractAuthenticator {

    /**
     * Stays UNKNOWN after a successful bind, or when the message has no known data code.
     */
    private LdapErrorCodes errorCode = LdapErrorCodes.UNKNOWN;

    private String errorMessage;

    public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        super(principal, session);
    }

    @Override
    public InternalAuthenticationResult authenticate() {
        // domainId must parse as a long, or Long.valueOf throws NumberFormatException.
        Domain domain = SpringContext.getBean(DomainService.class).getDomain(Long.valueOf(principal.getDomainId()));
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.getServerUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, "uid=" + principal.getUsername() + "," + domain.getBaseDn());
        env.put(Context.SECURITY_CREDENTIALS, principal.getPassword());
        boolean bound = false;
        try {
            // A successful bind is the whole check; no directory entry is read.
            new InitialDirContext(env).close();
            bound = true;
        } catch (NamingException e) {
            errorMessage = e.getMessage();
            errorCode = LdapErrorCodes.fromMessage(errorMessage);
        }
        // A failed bind still passes through result, which looks up the local user; for example,
        // domain "sales" with login "u1" looks up "sales/u1".
        return result(domain.getDomainName() + "/" + principal.getUsername(), bound, LoginType.PASSWORD);
    }
}
