package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The session of the current request, as the login left it.
 */
public final class SessionUtils {

    private SessionUtils() {
    }

    /**
     * The user name a login put in the session, or null when nobody is logged in.
     */
    public static String getLoggedUserName() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpSession session = attributes == null ? null : attributes.getRequest().getSession(false);
        return session == null ? null : (String) session.getAttribute("username");
    }
}
