package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * Begins and ends the workflow engine's transactions: one a thread, joined by inner ones. The
 * engine writes straight to the database, so ending one has nothing more to do.
 */
@Component
public class SharkTransactionManager implements PlatformTransactionManager {

    private static final ThreadLocal<SharkTransaction> CURRENT = new ThreadLocal<>();

    /** The engine transaction of this thread, or null outside one. */
    public static SharkTransaction getSharkTransaction() {
        return CURRENT.get();
    }

    public UserTransaction getUserTransaction() {
        return new UserTransaction() {
        };
    }

    @Override
    public TransactionStatus getTransaction(TransactionDefinition definition) {
        boolean begins = CURRENT.get() == null;
        if (begins) {
            CURRENT.set(new SharkTransaction() {
            });
        }
        return new SimpleTransactionStatus(begins);
    }

    @Override
    public void commit(TransactionStatus status) {
        if (status.isNewTransaction()) {
            CURRENT.remove();
        }
    }

    @Override
    public void rollback(TransactionStatus status) {
        commit(status);
    }
}
