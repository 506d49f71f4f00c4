package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.sql.JoinType;

/**
 * The sort and the page (first row, row count; null for no bound) of a search.
 */
@Getter
@AllArgsConstructor(staticName = "create")
public class Pagination {

    private final Sorter sorter;

    private final Integer start;

    private final Integer limit;

    /**
     * Sorts and pages the criteria; a sort path through an association ("substituted.userName")
     * joins that association under its own name.
     */
    public Criteria apply(Criteria criteria) {
        if (sorter != null && sorter.getProperty() != null) {
            String property = sorter.getProperty();
            if (property.contains(".")) {
                String association = property.substring(0, property.indexOf('.'));
                criteria.createAlias(association, association, JoinType.LEFT_OUTER_JOIN);
            }
            criteria.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(property) : Order.asc(property));
        }
        if (start != null) {
            criteria.setFirstResult(start);
        }
        if (limit != null) {
            criteria.setMaxResults(limit);
        }
        return criteria;
    }
}
