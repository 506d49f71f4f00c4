package com.valdador.pwfl.archive;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the archive's services: the current session and loading an entity with the associations named.
 */
public abstract class ArchiveDao {

    @Autowired
    private SessionFactory sessionFactory;

    protected Session session() {
        return sessionFactory.getCurrentSession();
    }

    protected <T> T load(Class<T> type, Long id, String... fetch) {
        T entity = id == null ? null : session().get(type, id);
        if (entity != null) {
            fetch(entity, fetch);
        }
        return entity;
    }

    /** initialises each named (dotted) association of the entity */
    protected static void fetch(Object entity, String... fetch) {
        for (String path : fetch) {
            Hibernate.initialize(new BeanWrapperImpl(entity).getPropertyValue(path));
        }
    }
}
