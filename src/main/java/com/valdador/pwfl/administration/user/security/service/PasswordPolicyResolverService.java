/*
 * Finds the password policy profile a user carries and checks a password against that profile's
 * minimum length.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class PasswordPolicyResolverService {

    public Optional<PasswordPolicyProfile> getForUser(User user) {
        // Empty when the user has no profile.
        return Optional.ofNullable(user.getPasswordPolicyProfile());
    }

    /**
     * @throws IllegalArgumentException when the password breaks a rule of the profile
     */
    public void validatePasswordFulfillingRequirements(PasswordPolicyProfile profile, String password) {
        // A null password fails like a short one. With minLength 8, a 7-character password throws
        // and an 8-character one passes.
        if (password == null || password.length() < profile.getMinLength()) {
            throw new IllegalArgumentException("The password is shorter than " + profile.getMinLength());
        }
    }
}
