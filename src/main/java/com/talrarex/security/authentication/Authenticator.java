package com.talrarex.security.authentication;

/**
 * Checks one login attempt.
 */
public interface Authenticator {

    AbstractAuthenticator.InternalAuthenticationResult authenticate();
}
