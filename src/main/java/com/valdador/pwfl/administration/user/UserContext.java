/*
 * Gives the user logged in on the current request by reading his name from SessionUtils and
 * loading him through the user service.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import lombok.Getter;

/**
 * The user logged in on the current request.
 */
@Getter
public class UserContext {

    private final User user;

    private UserContext(User user) {
        this.user = user;
    }

    public static boolean isActive() {
        return SessionUtils.getLoggedUserName() != null;
    }

    public static UserContext current() {
        // Builds a new context and queries the user service on each call; isActive() tells whether
        // there is a name to look up.
        return new UserContext(ServiceFactory.getUserService().getUser(SessionUtils.getLoggedUserName()));
    }
}
