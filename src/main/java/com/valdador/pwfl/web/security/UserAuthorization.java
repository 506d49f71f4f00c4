package com.valdador.pwfl.web.security;

import javax.servlet.http.HttpSession;

/**
 * Logs a user in on a session; answers the logged user's id.
 */
public interface UserAuthorization {

    String authorizeUser(String userName, String password, HttpSession session);

    String authorizeUser(String userName, String password, Long domainId, HttpSession session);

    String authorizeUser(String userName, String password, Long domainId, HttpSession session, boolean rest);
}
