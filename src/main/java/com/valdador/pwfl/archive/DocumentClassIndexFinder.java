/*
 * Reads document class indexes in read-only transactions, either one by id or all indexes of one
 * class.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the indexes of document classes.
 */
@Service
@Transactional(readOnly = true)
public class DocumentClassIndexFinder extends ArchiveDao {

    public DocumentClassIndex get(Long id) {
        return load(DocumentClassIndex.class, id);
    }

    public List<DocumentClassIndex> findByDocumentClass(Long documentClassId) {
        // Ordering by id returns the indexes of a class in the same order on every call.
        return session().createQuery("from DocumentClassIndex where documentClass.id = :id order by id", DocumentClassIndex.class)
                .setParameter("id", documentClassId).list();
    }
}
