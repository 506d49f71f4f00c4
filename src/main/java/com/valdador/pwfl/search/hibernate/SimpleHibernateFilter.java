/*
 * Holds one property, one value and one FilterOperator, and passes them to the operator's
 * restriction whenever a criterion is built; for ILIKE the value is a SQL pattern.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.FilterOperator;

import lombok.AllArgsConstructor;

import org.hibernate.criterion.Criterion;

/**
 * One property compared with one value.
 */
@AllArgsConstructor
public class SimpleHibernateFilter implements HibernateFilter {

    private final String property;

    private final Object value;

    private final FilterOperator operator;

    @Override
    public Criterion buildCriterion() {
        return operator.restrict(property, value);
    }
}
