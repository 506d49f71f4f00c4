/*
 * Lists the attachment rows of a process, or of one activity in it, ordered by id. Each row is
 * passed to the inherited fetch with the caller's paths before the list is returned.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.ArchiveDao;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The files attached to processes and activities.
 */
@Service
@Transactional
public class ActivityDocumentService extends ArchiveDao {

    /** the process's attachments, or only the activity's when activityId is given */
    public List<ActivityDocument> getActivityDocuments(String processId, String activityId, String... fetch) {
        // The activity clause and its parameter are added together, because Hibernate rejects
        // setting a parameter that the query does not name.
        org.hibernate.query.Query<ActivityDocument> query = session().createQuery("from ActivityDocument where processId = :p"
                + (activityId == null ? "" : " and activityId = :a") + " order by id", ActivityDocument.class);
        if (activityId != null) {
            query.setParameter("a", activityId);
        }
        // A null processId matches no rows, since processId = null is never true in SQL.
        List<ActivityDocument> docs = query.setParameter("p", processId).list();
        docs.forEach(doc -> fetch(doc, fetch));
        return docs;
    }
}
