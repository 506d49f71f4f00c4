/*
 * Static lookups of the user, user group, substitution and organizational unit finders as Spring
 * beans, for code that cannot have them injected. Each call asks SpringContext again for the bean
 * of that class instead of keeping it.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;

/**
 * Finders for code that Spring does not create.
 */
public final class FinderFactory {

    private FinderFactory() {
    }

    public static UserFinder getUserFinder() {
        return SpringContext.getBean(UserFinder.class);
    }

    public static UserGroupFinder getUserGroupFinder() {
        return SpringContext.getBean(UserGroupFinder.class);
    }

    public static SubstitutionFinder getSubstitutionFinder() {
        return SpringContext.getBean(SubstitutionFinder.class);
    }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
        return SpringContext.getBean(OrganizationalUnitFinder.class);
    }
}
