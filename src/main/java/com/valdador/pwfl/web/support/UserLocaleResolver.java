package com.valdador.pwfl.web.support;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The language a user chose, kept in the session.
 */
@Component
public class UserLocaleResolver extends SessionLocaleResolver {
}
