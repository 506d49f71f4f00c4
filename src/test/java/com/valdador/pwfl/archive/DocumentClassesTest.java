/*
 * Exercises document class indexes through the JSON API under /api/documents and through the
 * Struts index pages. Adding an index is expected to succeed once. A second add with the same name
 * is refused with 406, and so is an add to a class bound into a document set. A successful add
 * leaves an audit that names the class. Deleting an index through DeleteIndex.do removes only an
 * index nothing refers to. An index used by an action, a document set link, a protection condition
 * or a class association is kept, and the message names what uses it.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.talrarex.database.LinkTable;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.ResultActions;

public class DocumentClassesTest extends ArchiveTest {

    /**
     * Posts the JSON to /api/documents/classes/{classId}/indexes/{action} as admin. The tests pass
     * "add" or "update" as the action.
     */
    private ResultActions index(Long classId, String action, String json) throws Exception {
        return mvc().perform(as("admin", post("/api/documents/classes/" + classId + "/indexes/" + action))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    public void classesAndIndexes() throws Exception {
        DocumentClass dc = docClass(null);
        mvc().perform(as("admin", get("/api/documents/classes")))
                .andExpect(jsonPath("$[?(@.name == '" + dc.getName() + "')]").exists());
        // A freshly made user name is expected not to see this class in the list that admin sees,
        // so the listing depends on the caller.
        mvc().perform(as(unique(), get("/api/documents/classes")))
                .andExpect(jsonPath("$[?(@.name == '" + dc.getName() + "')]").doesNotExist());

        // The index has two allowed values and one plain pattern. The values come back from the
        // index listing joined as "a;b".
        String nr = "{\"name\":\"nr\",\"type\":\"STRING\",\"values\":[\"a\",\"b\"],\"indexPatterns\":[{\"pattern\":\"x\",\"isRegex\":false}]}";
        index(dc.getId(), "add", nr).andExpect(status().isOk());
        index(dc.getId(), "add", nr).andExpect(status().isNotAcceptable())
                .andExpect(jsonPath("$.message").value("An index with this name already exists"));
        // Audits of this type are read in id order, so the newest come last.
        List<Audit> audits = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from Audit where type = :t order by id", Audit.class)
                    .setParameter("t", AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX).list();
        });
        // The test reads the second-to-last audit of this type, so it expects one more audit after
        // the successful add. That earlier audit must carry the class id under docclassId.
        assertEquals(dc.getId().toString(), audits.get(audits.size() - 2).getParams().get("docclassId"));

        // The greedy leading .* makes the regex capture the number after the last "id": in the
        // single-line body. That number is then used as the index id.
        String id = mvc().perform(as("admin", get("/api/documents/indexes/" + dc.getId())))
                .andExpect(jsonPath("$[0].values").value("a;b")).andReturn().getResponse().getContentAsString().replaceAll(".*\"id\":(\\d+).*", "$1");
        // This update sends no patterns and expects an empty indexPatterns list back, so an update
        // replaces the patterns rather than merging them.
        index(dc.getId(), "update", "{\"id\":" + id + ",\"name\":\"nr2\",\"type\":\"STRING\"}")
                .andExpect(jsonPath("$.name").value("nr2")).andExpect(jsonPath("$.indexPatterns").isEmpty());

        MockHttpServletRequest request = request("GET", "/EditIndex.do", "admin");
        request.setParameter("docclassId", dc.getId().toString());
        request.setParameter("indexId", id);
        assertEquals("/WEB-INF/jsp/archive/changeIndex.jsp", struts(request).getForwardedUrl());
        // indexDto holds the index JSON escaped once more as a string, hence the search for
        // backslash-escaped quotes.
        assertTrue(((String) request.getAttribute("indexDto")).contains("\\\"name\\\":\\\"nr2\\\""));
    }

    /** a class bound into a document set takes no new index */
    @Test
    public void indexOfClassInDocumentSet() throws Exception {
        DocumentClass dc = docClass(null);
        // set(dc, null) binds the class into a document set without naming an index, and the
        // refusal still quotes the set's link name.
        LinkTable link = set(dc, null);
        index(dc.getId(), "add", "{\"name\":\"n\",\"type\":\"STRING\"}").andExpect(status().isNotAcceptable())
                .andExpect(jsonPath("$.message").value("The index is used in a connection of document set " + link.getLinkName()));
    }

    /**
     * Every outcome, refused or not, forwards to indexes.jsp, so the message attribute is the only
     * thing that tells the cases apart.
     */
    private String deleteIndex(DocumentClass dc, DocumentClassIndex index) throws Exception {
        MockHttpServletRequest request = request("GET", "/DeleteIndex.do", "admin");
        request.setParameter("docclassId", dc.getId().toString());
        request.setParameter("indexId", index.getId().toString());
        assertEquals("/WEB-INF/jsp/archive/indexes.jsp", struts(request).getForwardedUrl());
        return (String) request.getAttribute("message");
    }

    @Test
    public void deleteIndex() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex unused = index(dc, "u");
        DocumentClassIndex inAction = index(dc, "a");
        DocumentClassIndex inSet = index(dc, "s");
        DocumentClassIndex inProtection = index(dc, "p");
        DocumentClassIndex associated = index(dc, "c");
        DocumentClassAction action = new DocumentClassAction();
        action.setDocumentClass(dc);
        action.setActionName("act");
        action.setActionType("rewrite");
        // The action refers to the index only through "id=v" in actionValue2, and the delete check
        // is expected to find it there.
        action.setActionValue2(inAction.getId() + "=v");
        save(action);
        LinkTable link = set(dc, inSet);
        DocumentProtection protection = new DocumentProtection();
        protection.setDocClassId(dc.getId());
        protection.setUserId("bob");
        // The protection names the index as index_{id} inside its condition text.
        protection.setCondition("index_" + inProtection.getId() + "=x");
        save(protection);
        DocumentClassAssociation association = new DocumentClassAssociation();
        association.setParentClass(dc);
        association.setChildClass(dc);
        // The association pairs the index with itself as both parent and child index.
        association.getAssociatedIndexes().add(new DocumentClassAssociation.AssociatedIndexes(associated, associated));
        save(association);

        assertEquals("The index has been deleted", deleteIndex(dc, unused));
        // The index is looked up directly after the delete and must no longer be found.
        assertEquals(null, com.talrarex.database.DBManagement.getIndex(unused.getId().toString()));
        // Each remaining delete is refused, and its message names what refers to the index: the
        // action by name, the set by its link name, and the protections by their user id.
        assertEquals("You cannot delete this index: action act uses it", deleteIndex(dc, inAction));
        assertEquals("The index is used in a connection of document set " + link.getLinkName(), deleteIndex(dc, inSet));
        assertEquals("You cannot delete this index: the protections of bob use it", deleteIndex(dc, inProtection));
        assertEquals("You cannot delete this index: an association of document classes uses it", deleteIndex(dc, associated));
    }
}
