/*
 * Reads and replaces a user's redirection rules in the current Hibernate session, and finds the
 * rules that point at a group.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ActivityRedirectionService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The user's redirections, their targets loaded. */
    public List<ActivityRedirection> getRedirections(String userName) {
        // Both collections are join-fetched, which multiplies rows: 2 users and 3 groups give 6
        // rows for one rule. distinct folds these back to one entity per rule.
        return sessionFactory.getCurrentSession().createQuery("select distinct r from ActivityRedirection r left join fetch r.targetUsers"
                + " left join fetch r.targetGroups where r.sourceUser.userName = :name", ActivityRedirection.class).setParameter("name", userName).list();
    }

    /** Replaces the user's redirections with these. */
    public void updateActivityRedirections(List<ActivityRedirection> redirections, String userName) {
        // Delete then save in one transaction, so the given list fully replaces the old one, and
        // an empty list removes all of the user's rules.
        getRedirections(userName).forEach(sessionFactory.getCurrentSession()::delete);
        redirections.forEach(sessionFactory.getCurrentSession()::save);
    }

    public List<ActivityRedirection> getRedirectionsToGroup(String groupName) {
        // Inner join on targetGroups: rules with no groups never match.
        return sessionFactory.getCurrentSession().createQuery("select r from ActivityRedirection r join r.targetGroups g"
                + " where g.name = :name", ActivityRedirection.class).setParameter("name", groupName).list();
    }
}
