/*
 * Turns a user property into the generic Hibernate filter by passing its path, e.g. "groups.name",
 * with the value and operator.
 */
package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;

/**
 * A filter on one user property.
 */
public class SimpleHibernateUserFilter extends SimpleHibernateFilter {

    public SimpleHibernateUserFilter(UserPropertyFilter property, String value, FilterOperator operator) {
        super(property.getProperty(), value, operator);
    }
}
