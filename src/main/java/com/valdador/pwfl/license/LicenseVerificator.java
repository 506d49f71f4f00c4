package com.valdador.pwfl.license;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * The licence check at login. No licence ships with the program and nothing in it loads one, so
 * there is never a valid licence: validateOnLogin always answers the problem, and the login lets
 * only admin in. Without a licence there is no licensed session limit either.
 */
public final class LicenseVerificator {

    private LicenseVerificator() {
    }

    /**
     * The licence problem, or an empty message for a valid licence.
     */
    public static String validateOnLogin() {
        return MessageHelper.getMessage("license.missing");
    }

    public static boolean isNextSessionAllowed() {
        return true;
    }
}
