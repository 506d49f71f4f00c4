/*
 * Read-only queries of document protections: either all protections of one class, or only those of
 * a class that name a given user or group id.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the protections of document classes.
 */
@Service
@Transactional(readOnly = true)
public class DocumentProtectionService extends ArchiveDao {

    public List<DocumentProtection> getDocumentProtection(Long docClassId) {
        return session().createQuery("from DocumentProtection where docClassId = :dc", DocumentProtection.class)
                .setParameter("dc", docClassId).list();
    }

    /** the protections of the document class given to the user or group */
    public List<DocumentProtection> getDocumentProtectionForUser(String name, Boolean isGroup, Long docClassId) {
        // The isGroup flag must match as well, so a user and a group that share a name get
        // separate protections.
        return session().createQuery("from DocumentProtection where docClassId = :dc and userId = :u and isGroup = :g", DocumentProtection.class)
                .setParameter("dc", docClassId).setParameter("u", name).setParameter("g", isGroup).list();
    }
}
