/*
 * Events for which an SSO provider may name a redirect target.
 */
package com.valdador.pwfl.security;

public enum RedirectEvent {
    AUTHENTICATION_FAILED
}
