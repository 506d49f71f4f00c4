package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/**
 * A search condition that becomes a Hibernate criterion.
 */
public interface HibernateFilter {

    Criterion buildCriterion();
}
