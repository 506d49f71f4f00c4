/*
 * Reads users' password history to find their latest change and to decide whether that password
 * has expired under a profile.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordHistory;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserPasswordHistoryService {

    @Autowired
    private SessionFactory sessionFactory;

    public Optional<PasswordHistory> findLast(Long userObjectId) {
        // Sorts newest first and caps the result at one row, so the result is the latest change or
        // empty.
        return sessionFactory.getCurrentSession()
                .createQuery("from PasswordHistory where userObjectId = :user order by changedAt desc", PasswordHistory.class)
                .setParameter("user", userObjectId).setMaxResults(1).uniqueResultOptional();
    }

    /**
     * True when the profile limits a password's life and the user's last change is older than that.
     */
    public boolean hasExpiredPassword(PasswordPolicyProfile profile, User user) {
        Optional<PasswordHistory> last = findLast(user.getObjectId());
        // With no recorded change, or expirationDays 0, the password never expires. Example: a
        // change on day 0 under 90 days counts as expired once the current time passes day 90 by
        // one millisecond.
        return profile.getExpirationDays() > 0 && last.isPresent()
                && last.get().getChangedAt().getTime() + TimeUnit.DAYS.toMillis(profile.getExpirationDays()) < System.currentTimeMillis();
    }
}
