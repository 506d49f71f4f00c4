/*
 * Read-only queries of stored files: those linked through ActivityDocument rows to one activity or
 * to a whole process, and every version that shares a file's newest file. The shared helper binds
 * the process id, binds the activity id only when one is given, then applies the fetch names to
 * each file.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the files of processes and activities and the versions of a file.
 */
@Service
@Transactional(readOnly = true)
public class FileFinder extends ArchiveDao {

    public List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... fetch) {
        return files("select a.file from ActivityDocument a where a.processId = :p and a.activityId = :a",
                processId, activityId, fetch);
    }

    /** every file attached anywhere in the process */
    public List<WfFile> getDocumentsFromProcess(String processId, String activityId, String... fetch) {
        // Null is passed for the activity so the helper does not bind :a, which this query lacks.
        // The activityId argument is ignored.
        return files("select distinct a.file from ActivityDocument a where a.processId = :p", processId, null, fetch);
    }

    private List<WfFile> files(String hql, String processId, String activityId, String... fetch) {
        org.hibernate.query.Query<WfFile> query = session().createQuery(hql, WfFile.class).setParameter("p", processId);
        if (activityId != null) {
            query.setParameter("a", activityId);
        }
        List<WfFile> files = query.list();
        files.forEach(file -> fetch(file, fetch));
        return files;
    }

    /** the versions of the file's document, oldest first */
    public List<WfFileVersion> getAllVersionsForFile(Long fileId) {
        // Versions are grouped by their shared newestFile, so the same list comes back whichever
        // version's file id is passed.
        return session().createQuery("select v from WfFileVersion v join fetch v.file where v.newestFile = "
                + "(select w.newestFile from WfFile f join f.version w where f.id = :id) order by v.versionNumber", WfFileVersion.class)
                .setParameter("id", fileId).list();
    }
}
