package com.valdador.pwfl.form.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for forms of activities.
 */
public final class FormUtils {

    private FormUtils() {
    }

    public static String getUserIdFromSession(HttpServletRequest request) {
        return (String) request.getSession().getAttribute("username");
    }

    /** Form variables as an activity context: several values of one variable joined with commas. */
    public static Map<String, Object> toContext(Map<String, String[]> variables) {
        Map<String, Object> context = new HashMap<>();
        variables.forEach((name, values) -> context.put(name, String.join(",", values)));
        return context;
    }
}
