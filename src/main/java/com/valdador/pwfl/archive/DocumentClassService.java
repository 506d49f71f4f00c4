/*
 * Serves document classes and their indexes inside read-write transactions. Visibility is filtered
 * in memory: every class is loaded in name order, then each one is kept only if the user's read
 * right on that class id passes the authorization check. Adding an index is refused while any
 * document set connection uses the class. Updating an index merges it without that check.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Document classes and their indexes.
 */
@Service
@Transactional
public class DocumentClassService extends ArchiveDao {

    public Object get(Long id, String... fetch) {
        return load(DocumentClass.class, id, fetch);
    }

    /** the classes the user may read */
    @SneakyThrows
    public List<DocumentClass> getDocumentClassesForUser(String userName) {
        List<DocumentClass> all = session().createQuery("from DocumentClass order by name", DocumentClass.class).list();
        return all.stream().filter(dc -> canRead(userName, dc.getId())).collect(Collectors.toList());
    }

    @SneakyThrows
    private static boolean canRead(String userName, Long classId) {
        // The right name embeds the class id, so class 7 checks System.Archive.DocClasses.7.read.
        // Any result except -1 counts as readable.
        return Authorization.checkRight("System.Archive.DocClasses." + classId + ".read", userName, false, false) != -1;
    }

    /** a class bound into a document set keeps its indexes: the set's connections name them */
    public void addIndexToDocumentClass(Long classId, DocumentClassIndex index) {
        // Distinct link names are collected so that the exception lists each blocking document set
        // once, joined by commas.
        List<String> links = session().createQuery("select distinct l.linkName from LinkTable l, LinkConnectionTable c "
                + "where c.linkId = l.id and c.docClassId = :id", String.class).setParameter("id", classId).list();
        if (!links.isEmpty()) {
            throw new LinkExistsForIndexException(String.join(", ", links));
        }
        index.setDocumentClass(session().get(DocumentClass.class, classId));
        session().save(index);
    }

    public DocumentClassIndex updateIndexInDocumentClass(Long classId, DocumentClassIndex index) {
        index.setDocumentClass(session().get(DocumentClass.class, classId));
        // merge returns the managed copy and leaves the passed index detached, so callers must use
        // the returned object.
        return (DocumentClassIndex) session().merge(index);
    }
}
