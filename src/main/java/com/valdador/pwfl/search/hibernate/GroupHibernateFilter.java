/*
 * Combines nested HibernateFilters into one Hibernate junction, built afresh on each
 * buildCriterion call from the filters added so far. The operator defaults to AND. A group may
 * hold other groups, and each of those builds its own criterion in turn.
 */
package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Filters joined with AND or OR; with no filters it matches everything.
 */
@Setter
@NoArgsConstructor
public class GroupHibernateFilter implements HibernateFilter {

    private LogicOperator logicOperator = LogicOperator.AND;

    private List<HibernateFilter> filters = new ArrayList<>();

    public GroupHibernateFilter(LogicOperator logicOperator) {
        this.logicOperator = logicOperator;
    }

    public void addFilter(HibernateFilter filter) {
        filters.add(filter);
    }

    @Override
    public Criterion buildCriterion() {
        // Only OR gives a disjunction; AND, and a null operator set through the setter, both give
        // a conjunction.
        Junction junction = logicOperator == LogicOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
        filters.forEach(filter -> junction.add(filter.buildCriterion()));
        return junction;
    }
}
