package com.talrarex.security.authentication;

/**
 * Holds the ways a user can log in.
 */
public class AuthenticationInterceptor {

    public enum LoginType {
        PASSWORD, UNIVERSAL_PASSWORD, SSO
    }
}
