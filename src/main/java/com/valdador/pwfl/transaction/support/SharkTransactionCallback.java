/*
 * Adapts a TransactionCallback so that its body receives the engine transaction
 * SharkTransactionManager holds for this thread. That transaction is null unless that manager
 * began one.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;

import java.lang.reflect.UndeclaredThrowableException;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Code to run in the current workflow engine transaction.
 */
public abstract class SharkTransactionCallback<T> implements TransactionCallback<T> {

    public abstract T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;

    @Override
    public T doInTransaction(TransactionStatus status) {
        try {
            return doInSharkTransaction(SharkTransactionManager.getSharkTransaction(), status);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped in
            // UndeclaredThrowableException, because doInTransaction cannot declare them.
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
