/*
 * Keeps failed-login counts in the user row with bulk HQL updates, and reads a user as blocked
 * once his count reaches the maximum.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Blocks a user after too many failed logins in a row.
 */
@Service
@Transactional
public class BlockedUserService {

    public static final int MAX_FAILED_LOGINS = 5;

    @Autowired
    private SessionFactory sessionFactory;

    public boolean isUserBlocked(User user) {
        // A count of 5 or more blocks, so the fifth failure in a row is the one that blocks.
        return user.getFailedLoginAttempts() >= MAX_FAILED_LOGINS;
    }

    public void registerFailedLoginAttempt(String userName) {
        update("failedLoginAttempts + 1", userName);
    }

    public void invalidateFailedLogins(String userName) {
        update("0", userName);
    }

    private void update(String value, String userName) {
        // value is an HQL expression that either adds one to the stored count or resets it. The
        // update does not refresh User entities already loaded in the session.
        sessionFactory.getCurrentSession().createQuery("update User set failedLoginAttempts = " + value + " where userName = :user")
                .setParameter("user", userName).executeUpdate();
    }
}
