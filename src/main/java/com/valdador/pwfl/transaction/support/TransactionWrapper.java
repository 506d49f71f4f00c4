/*
 * A Spring component whose static get lets code outside injection reach it.
 * doInHibernateTransaction runs a callable inside a TransactionTemplate on the Hibernate
 * transaction manager and passes it the session bound to that transaction. The runnable form wraps
 * itself as a callable that answers null.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs a piece of code in a Hibernate transaction (joining the current one, if any) and hands it
 * the current Hibernate session.
 */
@Component
public class TransactionWrapper {

    @Autowired
    private HibernateTransactionManager transactionManager;

    @Autowired
    private SessionFactory sessionFactory;

    public static TransactionWrapper get() {
        return SpringContext.getBean(TransactionWrapper.class);
    }

    public <T> T doInHibernateTransaction(HibernateCallable<T> callable) {
        // getCurrentSession is called inside the template, after the manager has bound a session
        // to this thread; a runtime exception from the callable rolls the transaction back.
        return new TransactionTemplate(transactionManager).execute(status -> callable.call(sessionFactory.getCurrentSession()));
    }

    public void doInHibernateTransaction(HibernateRunnable runnable) {
        doInHibernateTransaction(session -> {
            runnable.run(session);
            return null;
        });
    }

    @FunctionalInterface
    public interface HibernateCallable<T> {
        T call(Session session);
    }

    @FunctionalInterface
    public interface HibernateRunnable {
        void run(Session session);
    }
}
