package com.valdador.pwfl.search;

import java.util.function.BiFunction;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * How a filter compares a property with its value; the LIKE forms take SQL patterns.
 */
public enum FilterOperator {
    EQ(Restrictions::eq),
    LIKE(Restrictions::like),
    ILIKE(Restrictions::ilike),
    ISNULL((property, value) -> Restrictions.isNull(property)),
    GE(Restrictions::ge),
    LT(Restrictions::lt);

    private final BiFunction<String, Object, Criterion> restriction;

    FilterOperator(BiFunction<String, Object, Criterion> restriction) {
        this.restriction = restriction;
    }

    public Criterion restrict(String property, Object value) {
        return restriction.apply(property, value);
    }
}
