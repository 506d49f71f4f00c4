/*
 * Stores document bytes on disk under the plusworkflow.home folder's files/<class id>/ with random
 * names, and keeps their WfFile and WfFileVersion rows. addFile is the single writer: it copies
 * the stream, enforces the class size limit, chains a new version to the previous file and moves
 * the newestFile pointer of every version onto the new file. checkIn and DocumentService both go
 * through addFile. Reading uncompresses and then decrypts. Deleting relinks the version chain,
 * removes the rows and deletes the disk file only after commit.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stored files: kept under the home folder's files/&lt;class id&gt;/, with versions, check-out and check-in.
 */
@Service
@Transactional
public class FileService extends ArchiveDao {

    public WfFile getFile(Long id, String... fetch) {
        return load(WfFile.class, id, fetch);
    }

    public InputStream getFileInputStream(Long id) throws IOException {
        WfFile file = getFile(id);
        // Decryption reads from the uncompressing stream, so it sees already uncompressed bytes.
        return CipherManager.decryptFile(ZipArchiverManager.uncompress(new FileInputStream(file.getFullPath()), file), file);
    }

    /** what the user's rights on the file's class let him do */
    @SneakyThrows
    public List<FileAction> getFileActions(String userName, WfFile file) {
        List<FileAction> actions = new ArrayList<>();
        for (FileAction action : FileAction.values()) {
            // Class 7 with MODIFY checks System.Archive.DocClasses.7.modify. Each action whose
            // check does not return -1 is added, in READ, MODIFY, DELETE order.
            String right = "System.Archive.DocClasses." + file.getDocumentClass().getId() + "." + action.name().toLowerCase();
            if (Authorization.checkRight(right, userName, false, false) != -1) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Stores the stream as a new file of the class, the next version of previous when given (its index values are
     * kept, those of the definition laid over them).
     */
    WfFile addFile(DocumentDefinition def, DocumentClass dc, WfFile previous, String comment)
            throws IOException, FileSizeLimitExceededException {
        File dir = new File(System.getProperty("plusworkflow.home"), "files/" + dc.getId());
        dir.mkdirs();
        File stored = new File(dir, UUID.randomUUID().toString());
        long size = Files.copy(def.getInputStream(), stored.toPath());
        // A null or non-positive limit means there is no limit. With a limit of 1000, a 1001-byte
        // file is deleted from disk and rejected before any row is written.
        if (dc.getMaxFileSize() != null && dc.getMaxFileSize() > 0 && size > dc.getMaxFileSize()) {
            stored.delete();
            throw new FileSizeLimitExceededException(def.getFileName(), null);
        }
        WfFileVersion version = new WfFileVersion();
        // The number is one more than the previous file's version, so a previous file at 3 gives
        // 4. Without a previous file, numbering starts at 1.
        version.setVersionNumber(previous == null ? 1 : previous.getVersion().getVersionNumber() + 1);
        version.setComment(comment);
        version.setParentFile(previous);
        session().save(version);
        WfFile file = new WfFile();
        file.setFileName(def.getFileName());
        file.setDescription(def.getDescription());
        file.setUploader(def.getUserName());
        file.setFileDate(new Date());
        file.setSize(size);
        file.setPath(dc.getId().toString());
        file.setSystemFileName(stored.getName());
        file.setDocumentClass(dc);
        file.setVersion(version);
        if (previous != null) {
            // Copying the previous values first lets the definition's indexes override only the
            // ones it sends.
            file.getIndexValues().putAll(previous.getIndexValues());
        }
        session().save(file);
        // The version can point at its file only after the file is saved. A new version is its own
        // newest.
        version.setFile(file);
        version.setNewestFile(file);
        if (previous != null) {
            // Every version whose newest was the previous file now points at the new one, so the
            // whole chain shares one newest file.
            session().createQuery("update WfFileVersion set newestFile = :f where newestFile = :p")
                    .setParameter("f", file).setParameter("p", previous).executeUpdate();
        }
        if (def.getIndexes() != null) {
            // This runs after the save so the file has an id that changeFileIndexes can load it
            // by.
            changeFileIndexes(file.getId(), def.getIndexes());
        }
        return file;
    }

    public Long checkIn(DocumentDefinition def, Long parentFileId, String comment)
            throws IOException, FileSizeLimitExceededException {
        WfFile parent = getFile(parentFileId);
        if (parent == null) {
            throw new FileNotFoundException(String.valueOf(parentFileId));
        }
        try {
            WfFile file = addFile(def, parent.getDocumentClass(), parent, comment);
            // Check-out is cleared only after storing succeeds. A size failure leaves the parent
            // checked out and is rethrown with the parent id in the message.
            parent.setCheckedOutBy(null);
            return file.getId();
        } catch (FileSizeLimitExceededException e) {
            throw new FileSizeLimitExceededException("check-in of " + parentFileId + ": " + e.getMessage(), e);
        }
    }

    public void checkOut(Long fileId, String userName) {
        getFile(fileId).setCheckedOutBy(userName);
    }

    public void cancelCheckOut(Long fileId) {
        getFile(fileId).setCheckedOutBy(null);
    }

    /** sets the given index values ({indexId: value}); a null value removes one */
    public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) {
        Map<Long, String> values = getFile(fileId).getIndexValues();
        // {3: 42, 5: null} stores "42" under index 3 and removes index 5. Ids missing from the map
        // keep their values.
        indexes.forEach((id, value) -> {
            if (value == null) {
                values.remove(id);
            } else {
                values.put(id, value.toString());
            }
        });
    }

    public void detachFileFromProcess(Long fileId, String processId) {
        session().createQuery("delete from ActivityDocument where file.id = :f and processId = :p")
                .setParameter("f", fileId).setParameter("p", processId).executeUpdate();
    }

    public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
        session().createQuery("delete from ActivityDocument where file.id in :f and processId = :p and activityId = :a")
                .setParameterList("f", fileIds).setParameter("p", processId).setParameter("a", activityId).executeUpdate();
    }

    /**
     * deletes one version: the versions after it then follow its parent (set on the loaded versions, which a flush
     * would otherwise write back); the stored bytes go once the transaction has committed
     */
    public void deleteFile(Long fileId) {
        WfFile file = getFile(fileId);
        WfFileVersion version = file.getVersion();
        WfFile parent = version.getParentFile();
        // For each of the two pointers, versions that refer to the deleted file are set to its
        // parent. Deleting version 3 of 1..3 makes all newest pointers go to version 2's file.
        // Deleting version 2 makes version 3's parent become version 1's file.
        for (String property : new String[] {"newestFile", "parentFile"}) {
            for (WfFileVersion other : session().createQuery("from WfFileVersion where " + property + " = :f", WfFileVersion.class)
                    .setParameter("f", file).list()) {
                new BeanWrapperImpl(other).setPropertyValue(property, parent);
            }
        }
        // Attachment rows and any version still holding the file in its file column are cleared
        // before the file row is deleted.
        session().createQuery("delete from ActivityDocument where file = :f").setParameter("f", file).executeUpdate();
        session().createQuery("update WfFileVersion set file = null where file = :f").setParameter("f", file).executeUpdate();
        session().delete(file);
        session().delete(version);
        // The path is read now because the callback runs after the entity is gone. On rollback
        // afterCommit does not run, so the bytes stay on disk.
        String path = file.getFullPath();
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                new File(path).delete();
            }
        });
    }
}
