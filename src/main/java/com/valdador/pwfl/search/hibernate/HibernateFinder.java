package com.valdador.pwfl.search.hibernate;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs Hibernate criteria over one entity, each call in its own transaction or the caller's.
 */
@Transactional
public abstract class HibernateFinder<T> {

    @Autowired
    protected SessionFactory sessionFactory;

    private final Class<T> type;

    protected HibernateFinder(Class<T> type) {
        this.type = type;
    }

    protected Session session() {
        return sessionFactory.getCurrentSession();
    }

    public T get(Long id) {
        return session().get(type, id);
    }

    /**
     * The number of rows; leaves a row count projection on the criteria.
     */
    public Long count(DetachedCriteria criteria) {
        return (Long) criteria.getExecutableCriteria(session()).setProjection(Projections.rowCount()).uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria criteria, Integer start, Integer limit) {
        return Pagination.create(null, start, limit).apply(criteria.getExecutableCriteria(session())).list();
    }

    public List<T> findByCriteria(DetachedCriteria criteria) {
        return findByCriteria(criteria, null, null);
    }

    /** The entity whose property has the value, or null. */
    @SuppressWarnings("unchecked")
    public T findOneByProperty(String property, Object value) {
        return (T) session().createCriteria(type).add(Restrictions.eq(property, value)).uniqueResult();
    }

    /**
     * The distinct entities the criteria match (its joins may repeat them), one sorted page of
     * them with their number.
     */
    @SuppressWarnings("unchecked")
    public CountedResult<T> getCountedResult(DetachedCriteria criteria, Pagination pagination) {
        criteria.setProjection(Projections.distinct(Projections.id()));
        Long total = (Long) matching(criteria).setProjection(Projections.rowCount()).uniqueResult();
        return new CountedResult<>(total, pagination.apply(matching(criteria)).list());
    }

    private Criteria matching(DetachedCriteria ids) {
        String id = sessionFactory.getClassMetadata(type).getIdentifierPropertyName();
        return DetachedCriteria.forClass(type).add(Subqueries.propertyIn(id, ids)).getExecutableCriteria(session());
    }
}
