/*
 * Gives code outside Spring's injection the Hibernate transaction manager bean from the Spring
 * context, typed as the general PlatformTransactionManager.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

public final class TransactionManagerFactory {

    private TransactionManagerFactory() {
    }

    public static PlatformTransactionManager getHibernateTransactionManager() {
        return SpringContext.getBean(HibernateTransactionManager.class);
    }
}
