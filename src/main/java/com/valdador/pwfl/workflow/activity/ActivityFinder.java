/*
 * Queries stored activities with Hibernate Criteria on ActivityEntity, read-only in the caller's
 * current session. The two user queries build a restriction and hand it to find. find counts all
 * matches, then loads one page ordered by id, with the requested associations join-fetched.
 * findByCriteria runs a criteria that the caller built.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds activities: those open for a user, those he performed, or by a criteria.
 */
@Service
@Transactional(readOnly = true)
public class ActivityFinder {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Open means a state name starting with open, so open.running matches and closed.completed
     * does not.
     */
    public CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... fetch) {
        // Hibernate replaces {alias} with the activity table's alias, so the subquery correlates
        // on the activity id; userName is bound as a parameter.
        return find(Restrictions.and(Restrictions.like("activityState.name", "open%"), Restrictions.sqlRestriction(
                "exists (select 1 from pwfl_activity_assignee a where a.activity_id = {alias}.id and a.userName = ?)", userName, StringType.INSTANCE)),
                start, limit, fetch);
    }

    public List<Activity> findActivitiesAssignedToUser(String userName, String[] fetch) {
        // Null start and limit make find return every match.
        return findActivitiesAssignedToUser(userName, null, null, fetch).getData();
    }

    public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... fetch) {
        // Matches the state and performer that ActivityService.completeActivity sets together.
        return find(Restrictions.and(Restrictions.eq("activityState.name", "closed.completed"), Restrictions.eq("performer", userName)), start, limit, fetch);
    }

    @SuppressWarnings("unchecked")
    public List<Activity> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    @SuppressWarnings("unchecked")
    private CountedResult<Activity> find(Criterion restriction, Integer start, Integer limit, String... fetch) {
        // The count runs on its own criteria, before ordering and paging, so total is the full
        // match count. For example, 23 matches with start 20 and limit 10 give total 23 and 3
        // rows.
        Long total = (Long) criteria(restriction).setProjection(Projections.rowCount()).uniqueResult();
        Criteria criteria = criteria(restriction).addOrder(Order.asc("id"));
        for (String path : fetch) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        // Paging applies only when both values are given; one alone is ignored.
        if (start != null && limit != null) {
            criteria.setFirstResult(start).setMaxResults(limit);
        }
        return new CountedResult<>(total, criteria.list());
    }

    private Criteria criteria(Criterion restriction) {
        // A fresh criteria on each call, so the rowCount projection set for the total does not
        // carry into the row query.
        return sessionFactory.getCurrentSession().createCriteria(ActivityEntity.class).add(restriction);
    }
}
