package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFinder;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
public class SubstitutionFinder extends HibernateFinder<Substitution> {

    public SubstitutionFinder() {
        super(Substitution.class);
    }

    /**
     * Substitutions matching the filter, whose paths are those of SubstitutionProperty.
     */
    public CountedResult<Substitution> findByFilters(GroupHibernateFilter filter, Pagination pagination) {
        return getCountedResult(joined().add(filter.buildCriterion()), pagination);
    }

    /**
     * Criteria on substitutions joining both users and the role under their own names.
     */
    public static DetachedCriteria joined() {
        return DetachedCriteria.forClass(Substitution.class).createAlias("substituted", "substituted")
                .createAlias("substitute", "substitute").createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
    }
}
