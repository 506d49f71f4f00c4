package com.talrarex.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Texts of XPDL packages (process names, ...), by the keys XpdlKey makes.
 */
public class I18Nxpdl extends I18N {

    public I18Nxpdl(HttpServletRequest request) {
        super(request);
    }

    public I18Nxpdl(Locale locale) {
        super(locale);
    }
}
