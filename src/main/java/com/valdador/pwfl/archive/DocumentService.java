/*
 * Adds and deletes archive documents on top of FileService. Adding loads the class and looks for a
 * previous file only when the definition asks for a new version. FileService then stores the bytes
 * and the version row. When a process id is given, an ActivityDocument row links the file to that
 * process and activity. The result reports whether a previous file was found. Deleting hands each
 * file to FileService.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Documents of the archive: adding one (as a new version of the class's newest file of the same name when asked,
 * attached to a process or activity when named) and deleting.
 */
@Service
@Transactional
public class DocumentService extends ArchiveDao {

    @Autowired
    private FileService fileService;

    @Autowired
    private FileFinder fileFinder;

    public AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition def) throws IOException, FileSizeLimitExceededException {
        DocumentClass dc = session().get(DocumentClass.class, def.getDocumentClassId());
        // Without saveAsNewVersion no lookup happens, so FileService starts the file at version 1
        // of a new document.
        WfFile previous = !def.isSaveAsNewVersion() ? null : previous(dc, def);
        WfFile file = fileService.addFile(def, dc, previous, null);
        if (StringUtils.isNotBlank(def.getProcessId())) {
            ActivityDocument attachment = new ActivityDocument();
            attachment.setProcessId(def.getProcessId());
            attachment.setActivityId(def.getActivityId());
            attachment.setFile(file);
            // uniqueResult gives null when no user has that name and throws if more than one does.
            attachment.setUser(session().createQuery("from User where userName = :n", User.class)
                    .setParameter("n", def.getUserName()).uniqueResult());
            session().save(attachment);
        }
        return new AddDocumentResultMeta(new WfDocument(file), previous != null);
    }

    /** of the class's newest files with the definition's name: the one whose index values equal those sent, else the most recent */
    private WfFile previous(DocumentClass dc, DocumentDefinition def) {
        List<WfFile> newest = session().createQuery("from WfFile f where f.documentClass = :dc "
                + "and f.fileName = :n and f.version.newestFile = f order by f.id desc", WfFile.class)
                .setParameter("dc", dc).setParameter("n", def.getFileName()).list();
        // Each sent index must equal the candidate's stored value as a string: sent {3: 42}
        // matches a file that stores "42" under index 3. When no indexes are sent, every candidate
        // matches and the highest id wins.
        Map<Long, Object> sent = def.getIndexes() == null ? Collections.emptyMap() : def.getIndexes();
        return newest.stream().filter(f -> sent.entrySet().stream().allMatch(e ->
                Objects.equals(f.getIndexValues().get(e.getKey()), e.getValue() == null ? null : e.getValue().toString())))
                .findFirst().orElse(newest.isEmpty() ? null : newest.get(0));
    }

    public WfDocument getDocument(Long fileId) {
        WfFile file = fileService.getFile(fileId);
        return file == null ? null : new WfDocument(file);
    }

    public void deleteDocument(WfDocument document) {
        fileService.deleteFile(document.getFile().getId());
    }

    /** deletes the document's every version, newest first */
    public void deleteAllDocumentVersions(WfDocument document) {
        List<WfFileVersion> versions = fileFinder.getAllVersionsForFile(document.getFile().getId());
        // Walking from the end deletes the highest version number first. Each deleteFile call then
        // removes the current newest file and repoints the remaining versions at its parent before
        // the next call.
        for (int i = versions.size() - 1; i >= 0; i--) {
            fileService.deleteFile(versions.get(i).getFile().getId());
        }
    }
}
