package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Locale;

/**
 * A hook (a Spring bean) that offers extra transfers in the deactivation window.
 */
public interface DeactivationHook {

    void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers);
}
