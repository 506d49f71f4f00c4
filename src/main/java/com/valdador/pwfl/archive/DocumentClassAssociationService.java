package com.valdador.pwfl.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the associations of document classes.
 */
@Service
@Transactional(readOnly = true)
public class DocumentClassAssociationService extends ArchiveDao {

    /** the associations whose (dotted) property equals the value */
    public List<DocumentClassAssociation> findByProperty(String property, Object value, int first, int max) {
        return session().createQuery("from DocumentClassAssociation where " + property + " = :v", DocumentClassAssociation.class)
                .setParameter("v", value).setFirstResult(first).setMaxResults(max).list();
    }

    public List<DocumentClassAssociation> getAll() {
        return session().createQuery("from DocumentClassAssociation", DocumentClassAssociation.class).list();
    }
}
