package com.valdador.pwfl.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A single sign-on provider, handed in from outside and registered by name.
 */
public interface Authenticator {

    String getName();

    AuthenticationResult authenticate(HttpServletRequest request);

    AuthenticationButton authenticationButtonDefinition();

    Map<RedirectEvent, String> getRedirections();
}
