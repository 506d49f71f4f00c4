/*
 * Reads a system parameter by key from pwfl_system_parameter, each call in its own Hibernate
 * transaction through TransactionWrapper, and falls back to the enum default when no row exists.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * The values of the system parameters: the stored one, else the default.
 */
public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        SystemParameter stored = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.get(SystemParameter.class, parameter.getName());
        });
        // A stored row whose value is null yields null, not the default.
        return stored == null ? parameter.getDefaultValue() : stored.getParameterValue();
    }

    public static boolean getBoolean(DefinedSystemParameter parameter) {
        return Boolean.parseBoolean(getString(parameter));
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        // Throws NumberFormatException when the text is not a whole number.
        return Long.valueOf(getString(parameter));
    }
}
