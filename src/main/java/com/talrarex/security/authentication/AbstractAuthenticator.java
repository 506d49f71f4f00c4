/*
 * Subclasses check credentials their own way and hand the outcome to result, which looks up the
 * local user by name and folds its existence and active flag into the final verdict. The returned
 * InternalAuthenticationResult carries the user, the login type and the session, and can then
 * write or clear the session's username attribute.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An authenticator of a login on a session; the local user of the login must exist and be active.
 */
public abstract class AbstractAuthenticator implements Authenticator {

    protected final WorkflowPrincipal principal;

    protected final HttpSession session;

    protected AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session) {
        this.principal = principal;
        this.session = session;
    }

    protected InternalAuthenticationResult result(String userName, boolean credentialsValid, LoginType loginType) {
        User user = ServiceFactory.getUserService().getUser(userName);
        // Valid credentials alone are not enough; for example, a correct password for an inactive
        // user yields authenticated false.
        return new InternalAuthenticationResult(user, credentialsValid && user != null && user.isActive(), loginType, session);
    }

    @AllArgsConstructor
    public static class InternalAuthenticationResult {

        @Getter
        private final User user;

        private final boolean authenticated;

        @Getter
        private final LoginType authenticationMethod;

        private final HttpSession session;

        public boolean userExists() {
            return user != null;
        }

        public boolean authenticated() {
            return authenticated;
        }

        /**
         * Logs the user in on the session.
         */
        public void registrateInSession() {
            // Call only when userExists() is true; with a null user this throws.
            session.setAttribute("username", user.getUserName());
        }

        public void invalidateInSession() {
            session.removeAttribute("username");
        }
    }
}
