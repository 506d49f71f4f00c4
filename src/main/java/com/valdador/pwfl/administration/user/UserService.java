package com.valdador.pwfl.administration.user;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserService {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The user of that id with the named associations loaded, or null.
     */
    public User getUser(Long objectId, String... fetch) {
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.idEq(objectId)), fetch);
    }

    /**
     * The user of that name with the named associations loaded, or null.
     */
    public User getUser(String userName, String... fetch) {
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.eq("userName", userName)), fetch);
    }

    private User fetched(Criteria criteria, String... fetch) {
        for (String path : fetch) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        return (User) criteria.uniqueResult();
    }

    public String hashPassword(String password) {
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }
}
