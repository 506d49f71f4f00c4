/*
 * Reads LDAP domains through the current Hibernate session, which the class-level @Transactional
 * opens around every public method.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DomainService {

    @Autowired
    private SessionFactory sessionFactory;

    public Domain getDomain(Long id) {
        // Returns null when no domain has the id.
        return sessionFactory.getCurrentSession().get(Domain.class, id);
    }

    public List<Domain> getDomainList() {
        // Ordered by id so the list comes back in the same order on each call.
        return sessionFactory.getCurrentSession().createQuery("from Domain order by id", Domain.class).list();
    }
}
