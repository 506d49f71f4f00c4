package com.valdador.pwfl.security;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * What an SSO provider says of a request: whether, and as whom, it authenticated it.
 */
@Getter
@Setter
@AllArgsConstructor
public class AuthenticationResult {

    private String authenticator;

    private boolean success;

    private String userName;

    private String failureMessage;
}
