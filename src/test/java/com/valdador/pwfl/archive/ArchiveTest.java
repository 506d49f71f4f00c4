/*
 * Gives the archive tests helpers that persist document classes, indexes, protections and document
 * sets directly. Other helpers store files through DocumentService and aim MockMvc requests at
 * /api as a given session user. Names come from unique, so classes and sets made by different
 * tests do not collide. save commits each row in its own Hibernate transaction and returns it with
 * its id, which the next helper reads.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the archive tests: rows nothing in the application creates, and REST requests of a user.
 */
public abstract class ArchiveTest extends WebTest {

    private static int count;

    /**
     * The value joins nanoTime and a static counter, so two calls in the same nanosecond still
     * differ, for example "a123x0" and then "a123x1".
     */
    protected static String unique() {
        return "a" + System.nanoTime() + "x" + count++;
    }

    protected static <T> T save(T entity) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(entity);
            return entity;
        });
    }

    /**
     * The class name is unique, and maxFileSize is passed through unchanged.
     */
    protected static DocumentClass docClass(Long maxFileSize) {
        DocumentClass dc = new DocumentClass();
        dc.setName(unique());
        dc.setMaxFileSize(maxFileSize);
        return save(dc);
    }

    protected static DocumentClassIndex index(DocumentClass dc, String name) {
        DocumentClassIndex index = new DocumentClassIndex();
        index.setName(name);
        // Every index made here has type STRING, which matches the string values that stored
        // writes.
        index.setType("STRING");
        index.setDocumentClass(dc);
        return save(index);
    }

    /** a protection of the class for the user with the condition */
    protected static void protect(DocumentClass dc, String user, String condition) {
        DocumentProtection protection = new DocumentProtection();
        protection.setDocClassId(dc.getId());
        protection.setUserId(user);
        protection.setCondition(condition);
        save(protection);
    }

    /** a stored file of the class with one index value, attached to the process when one is named */
    protected static WfFile stored(DocumentClass dc, DocumentClassIndex index, String value, String processId) throws Exception {
        DocumentDefinition def = new DocumentDefinition();
        def.setDocumentClassId(dc.getId());
        def.setFileName(value + ".txt");
        def.setUserName("admin");
        def.setInputStream(new ByteArrayInputStream(value.getBytes()));
        def.setIndexes(Collections.singletonMap(index.getId(), value));
        def.setProcessId(processId);
        // The document is added as admin through the service, so the normal storage path runs, and
        // the resulting WfFile is returned.
        return SpringContext.getBean(DocumentService.class).addDocumentWithMetaResult(def).getDocument().getFile();
    }

    /** a document set whose index setNr is connected to the class's index (none when null) */
    protected static LinkTable set(DocumentClass dc, DocumentClassIndex index) {
        // The set, its setNr index and the connection are saved in this order because each later
        // row needs the id of the one before it.
        LinkTable link = new LinkTable();
        link.setLinkName(unique());
        save(link);
        LinkIndexTable setNr = new LinkIndexTable();
        setNr.setLinkId(link.getId());
        setNr.setIndexName("setNr");
        save(setNr);
        LinkConnectionTable connection = new LinkConnectionTable();
        connection.setLinkId(link.getId());
        connection.setLinkIndexId(setNr.getId());
        connection.setDocClassId(dc.getId());
        connection.setIndexId(index == null ? null : index.getId());
        save(connection);
        return link;
    }

    /**
     * Returns the same builder with its own concrete type, so callers can keep chaining that
     * builder's methods.
     */
    protected static <B extends MockHttpServletRequestBuilder> B as(String user, B builder) {
        builder.servletPath("/api").sessionAttr("username", user);
        return builder;
    }
}
