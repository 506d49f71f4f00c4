/*
 * Checks a login either by trusting an external result's success flag or by comparing the hashed
 * password with the stored hash. Both paths end in AbstractAuthenticator.result, which also
 * demands an existing, active user.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpSession;

/**
 * A login with the password stored for the user, or one an SSO provider already authenticated.
 */
public class InternalAuthenticator extends AbstractAuthenticator {

    private final AuthenticationResult external;

    public InternalAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult external) {
        super(principal, session);
        this.external = external;
    }

    @Override
    public InternalAuthenticationResult authenticate() {
        if (external != null) {
            return result(principal.getUsername(), external.isSuccess(), LoginType.SSO);
        }
        // Looked up here to read the stored hash; result then looks the same user up again.
        User user = ServiceFactory.getUserService().getUser(principal.getUsername());
        // A null password fails without being hashed, and the two hashes must match exactly.
        boolean valid = user != null && principal.getPassword() != null
                && ServiceFactory.getUserService().hashPassword(principal.getPassword()).equals(user.getPassword());
        return result(principal.getUsername(), valid, LoginType.PASSWORD);
    }
}
