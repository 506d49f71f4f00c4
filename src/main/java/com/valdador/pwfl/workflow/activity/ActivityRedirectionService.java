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

    public List<ActivityRedirection> getRedirectionsToGroup(String groupName) {
        return sessionFactory.getCurrentSession().createQuery("select r from ActivityRedirection r join r.targetGroups g"
                + " where g.name = :name", ActivityRedirection.class).setParameter("name", groupName).list();
    }
}
