package com.valdador.pwfl.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The login page's button of an SSO provider.
 */
@Getter
@AllArgsConstructor
public class AuthenticationButton {

    private String label;

    private String url;
}
