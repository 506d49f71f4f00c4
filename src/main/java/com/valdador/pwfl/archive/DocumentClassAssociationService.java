/*
 * Read-only queries over document-class associations: a filtered, paged lookup, the full list, and
 * the documents linked to a file through matching index values. The linking search walks every
 * association. It takes the class opposite the file's class and restricts a document search by the
 * paired indexes.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation.AssociatedIndexes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        // property is an association path written into the HQL. first and max page the result.
        return session().createQuery("from DocumentClassAssociation where " + property + " = :v", DocumentClassAssociation.class)
                .setParameter("v", value).setFirstResult(first).setMaxResults(max).list();
    }

    public List<DocumentClassAssociation> getAll() {
        return session().createQuery("from DocumentClassAssociation", DocumentClassAssociation.class).list();
    }

    /** the documents of the classes associated with the file's class whose associated indexes hold the file's values, that the user may read */
    public List<DocumentData> getAllAssociatedDocumentsForClass(Long docClassId, Long fileId, String userName) throws SQLException {
        // The file's index values keyed by index id, loaded once with that association
        // initialised.
        Map<Long, String> values = load(WfFile.class, fileId, "indexValues").getIndexValues();
        List<DocumentData> found = new ArrayList<>();
        for (DocumentClassAssociation association : getAll()) {
            // When the file's class is the parent, the child class is searched with its indexes
            // set to the parent indexes' values, and the reverse otherwise. E.g. parent index 4
            // holds "A-1" and pairs with child index 9, so the search requires index 9 to be
            // "A-1".
            boolean parent = association.getParentClass().getId().equals(docClassId);
            if (parent || association.getChildClass().getId().equals(docClassId)) {
                // A new search as the user for each matching association. Its documents are
                // appended as found, without merging.
                DocumentSearch search = new DocumentSearch(userName, 0);
                search.addDocClassRestriction(String.valueOf((parent ? association.getChildClass() : association.getParentClass()).getId()));
                for (AssociatedIndexes pair : association.getAssociatedIndexes()) {
                    search.addIndexRestriction((parent ? pair.getChildIndex() : pair.getParentIndex()).getId(),
                            values.get((parent ? pair.getParentIndex() : pair.getChildIndex()).getId()));
                }
                found.addAll(search.documents());
            }
        }
        return found;
    }
}
