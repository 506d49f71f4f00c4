/*
 * Loads one LinkTable row by its numeric id inside a Hibernate transaction; a non-numeric id
 * throws NumberFormatException.
 */
package com.valdador.pwfl.persistence.links;

import com.talrarex.database.LinkTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Reads document sets.
 */
public final class LinkDAO {

    private LinkDAO() {
    }

    public static LinkTable getLink(String linkId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.get(LinkTable.class, Long.valueOf(linkId));
        });
    }
}
