/*
 * Looks up SSO providers by name. Each call reads the system property again and builds a fresh
 * instance of every class it names, so no provider instance is shared between calls.
 */
package com.valdador.pwfl.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The registered SSO providers: the classes the system property pwfl.sso.providers names,
 * separated by commas.
 */
@Component
public class AuthenticatorRegistry {

    public Authenticator getAuthenticator(String name) {
        return authenticators().get(name);
    }

    public List<Authenticator> getAllAuthenticators() {
        return new ArrayList<>(authenticators().values());
    }

    private Map<String, Authenticator> authenticators() {
        Map<String, Authenticator> authenticators = new LinkedHashMap<>();
        // split treats any comma or space as a separator, so "a.B, c.D" gives two class names, and
        // an unset property gives none.
        for (String className : StringUtils.split(System.getProperty("pwfl.sso.providers", ""), ", ")) {
            try {
                Authenticator authenticator = (Authenticator) Class.forName(className).getDeclaredConstructor().newInstance();
                // A repeated provider name keeps its first place in the order but holds the later
                // instance.
                authenticators.put(authenticator.getName(), authenticator);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("SSO provider " + className + " cannot be made", e);
            }
        }
        return authenticators;
    }
}
