package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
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

    /** The name of the process definition by the package texts, else the process name itself. */
    public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId) {
        String key = XpdlKey.forPackage(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId)).forProcess(processDefId).getKey();
        String name = xpdl.getString(key);
        return name.equals(key) ? processName : name;
    }
}
