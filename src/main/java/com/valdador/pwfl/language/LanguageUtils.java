package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Names of workflow terms in the user's language.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    /**
     * The display name of a state code (such as open.running) when toDisplayName, else the code.
     */
    public static String changeStateName(String state, boolean toDisplayName) {
        return toDisplayName && state != null ? MessageHelper.getMessage("state." + state) : state;
    }

    /** The process name translated by the package texts, else the name itself. */
    public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId) {
        return xpdl.getString(processName);
    }
}
