/*
 * Covers the document REST API under /api/documents through MockMvc, with multipart uploads and
 * JSON calls made mostly as admin. One long test follows a file through upload, search by index
 * and by process, download, index change, new versions, check-out, check-in and deletion. The
 * other tests check four things. Rights on a class gate check-out, download and detach. Deleting
 * all versions removes every row and stored file. A class action copies an index value into an
 * activity variable and clears it on detach. A conditional right reaches only files meeting the
 * protection condition. Database state is read back through file(id).
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.talrarex.database.authorization.Right;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.workflow.activity.ActivityService;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

public class DocumentsTest extends ArchiveTest {

    /**
     * Adds a single part "file" named a.txt holding the content, then adds params as name/value
     * pairs, which must come in even numbers. The request is performed as admin.
     */
    private ResultActions send(String path, String content, String... params) throws Exception {
        MockMultipartHttpServletRequestBuilder b = multipart("/api/documents/" + path)
                .file(new MockMultipartFile("file", "a.txt", "text/plain", content.getBytes()));
        for (int i = 0; i < params.length; i += 2) {
            b.param(params[i], params[i + 1]);
        }
        return mvc().perform(as("admin", b));
    }

    private ResultActions call(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder b) throws Exception {
        return mvc().perform(as("admin", b));
    }

    @Test
    public void documents() throws Exception {
        DocumentClass dc = docClass(50L);
        DocumentClassIndex nr = index(dc, "nr");
        String p = unique();
        // Index values are passed as the request param indexes[{indexId}]. The reply's id and
        // systemFileName are reused further down.
        String json = send("upload", "one", "documentClassId", dc.getId().toString(), "indexes[" + nr.getId() + "]", "7")
                .andReturn().getResponse().getContentAsString();
        Integer id = JsonPath.read(json, "$.id");
        // The second upload is attached to process p at activity act and has no index value. With
        // responseAsHtml=true the reply is expected as HTML rather than JSON.
        send("upload", "two", "documentClassId", dc.getId().toString(), "processId", p, "activityId", "act", "responseAsHtml", "true")
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_HTML));
        // Searching by the class and nr=7 is expected to find only the first upload.
        call(post("/api/documents/query").contentType(MediaType.APPLICATION_JSON)
                .content("{\"documentClassId\":" + dc.getId() + ",\"indexes\":{\"" + nr.getId() + "\":\"7\"}}"))
                .andExpect(jsonPath("$[0].fileId").value(id)).andExpect(jsonPath("$.length()").value(1));
        // Searching by process finds only the attached second upload. Its id is kept as other so
        // it can be detached at the end.
        String attached = call(get("/api/documents/query").param("processId", p)).andExpect(jsonPath("$.length()").value(1))
                .andReturn().getResponse().getContentAsString();
        Integer other = JsonPath.read(attached, "$[0].id");
        call(get("/api/documents/activity").param("processId", p).param("activityId", "act")).andExpect(jsonPath("$[0].attacher").value("admin"));
        // The view query is expected to offer three actions for the attached file.
        call(get("/api/documents/view/query").param("processId", p)).andExpect(jsonPath("$[0].actions.length()").value(3));
        call(get("/api/documents/download/" + id)).andExpect(content().string("one"));
        // The same content can also be fetched by class id and the systemFileName reported by the
        // upload.
        call(get("/api/documents/get/" + dc.getId() + "/" + JsonPath.read(json, "$.systemFileName"))).andExpect(content().string("one"));

        // The index is set to 8 first. The change call then posts new content with the same value,
        // and the versions listing is expected to hold two entries.
        call(put("/api/documents/" + id + "/indexes").contentType(MediaType.APPLICATION_JSON).content("{\"" + nr.getId() + "\":\"8\"}"));
        send("change", "one-2", "fileId", id.toString(), "indexes[" + nr.getId() + "]", "8").andExpect(status().isOk());
        Integer newest = JsonPath.read(call(get("/api/documents/" + id + "/versions")).andExpect(jsonPath("$.length()").value(2))
                .andReturn().getResponse().getContentAsString(), "$[1].id");
        // Check-out records the calling user on the file row, and undoCheckOut clears it back to
        // null.
        call(put("/api/documents/" + id + "/checkOut"));
        assertEquals("admin", file(id).getCheckedOutBy());
        call(put("/api/documents/" + id + "/undoCheckOut"));
        assertEquals(null, file(id).getCheckedOutBy());
        // A parent id of -1 names no file, so the check-in answers 404.
        send("checkIn", "x", "parentFileId", "-1").andExpect(status().isNotFound());
        // The test expects sixty NUL characters to exceed what the class made with docClass(50L)
        // accepts, giving 412. The five-character "three" below is accepted and returns the new
        // version's id under entity.
        send("checkIn", new String(new char[60]), "parentFileId", newest.toString()).andExpect(status().isPreconditionFailed());
        send("checkIn", "three", "parentFileId", newest.toString()).andExpect(jsonPath("$.entity").isNumber());

        // A fresh user without rights asks to delete all versions, and the test expects nothing to
        // go: three versions are still listed.
        mvc().perform(as(unique(), delete("/api/documents/" + id).param("deleteAllVersions", "true")));
        call(get("/api/documents/" + id + "/versions")).andExpect(jsonPath("$.length()").value(3));
        // Without deleteAllVersions only this version's row is removed.
        call(delete("/api/documents/" + id));
        assertEquals(null, file(id));
        // Detaching the process's other file is expected to reply reload=false and leave the
        // process with no documents.
        call(post("/api/documents/detach/" + p + "/act").param("fileIds", other.toString())).andExpect(jsonPath("$.reload").value(false));
        call(get("/api/documents/query").param("processId", p)).andExpect(jsonPath("$.length()").value(0));
    }

    /** without a right on the class a user neither downloads nor detaches a file, nor undoes another's check-out */
    @Test
    public void rightsGuardDownloadDetachAndUndoCheckOut() throws Exception {
        DocumentClass dc = docClass(null);
        String p = unique();
        Integer id = JsonPath.read(send("upload", "7", "documentClassId", dc.getId().toString(), "processId", p, "activityId", "act")
                .andReturn().getResponse().getContentAsString(), "$.id");
        String reader = unique();
        String stranger = unique();
        // The reader holds only the read right on the class, while the stranger holds none.
        save(new Right(reader, false, "System.Archive.DocClasses." + dc.getId() + ".read"));
        // The reader's check-out is expected to succeed on read alone. The stranger's undo leaves
        // it in place, and only the reader's own undo clears it.
        mvc().perform(as(reader, put("/api/documents/" + id + "/checkOut")));
        mvc().perform(as(stranger, put("/api/documents/" + id + "/undoCheckOut")));
        assertEquals(reader, file(id).getCheckedOutBy());
        mvc().perform(as(reader, put("/api/documents/" + id + "/undoCheckOut")));
        assertEquals(null, file(id).getCheckedOutBy());
        // A download without rights answers with an empty body instead of the content "7".
        mvc().perform(as(stranger, get("/api/documents/download/" + id))).andExpect(content().string(""));
        // Neither the stranger's delete of the attachment nor the stranger's detach removes it, so
        // the process still has one document until admin deletes it.
        mvc().perform(as(stranger, delete("/api/documents/" + id + "/" + p)));
        mvc().perform(as(stranger, post("/api/documents/detach/" + p + "/act").param("fileIds", id.toString())));
        call(get("/api/documents/query").param("processId", p)).andExpect(jsonPath("$.length()").value(1));
        call(delete("/api/documents/" + id + "/" + p));
        call(get("/api/documents/query").param("processId", p)).andExpect(jsonPath("$.length()").value(0));
    }

    /** deleting all versions takes every version's row and stored file */
    @Test
    public void deleteAllVersions() throws Exception {
        DocumentClass dc = docClass(null);
        WfFile first = stored(dc, index(dc, "nr"), "a", null);
        Integer id = first.getId().intValue();
        // Check-in answers with the new version's id under entity.
        Integer second = JsonPath.read(send("checkIn", "b", "parentFileId", id.toString()).andReturn().getResponse()
                .getContentAsString(), "$.entity");
        // The second version's path is read before the delete, because its row is gone afterwards.
        String secondPath = file(second).getFullPath();
        // Deleting the newest version with deleteAllVersions is expected to remove the first
        // version as well.
        call(delete("/api/documents/" + second).param("deleteAllVersions", "true")).andExpect(status().isOk());
        assertEquals(null, file(id));
        assertEquals(null, file(second));
        // Both stored files must also be gone from disk, not only their rows.
        assertFalse(new java.io.File(first.getFullPath()).exists() || new java.io.File(secondPath).exists());
    }

    /**
     * Loads the row in its own Hibernate transaction, so it sees what the API committed. Once the
     * file is deleted it returns null.
     */
    private static WfFile file(Integer id) {
        return com.valdador.pwfl.transaction.support.TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.get(WfFile.class, id.longValue());
        });
    }

    /** the class's action writes the index value into a variable of the activity and clears it on detaching */
    @Test
    public void classActionWritesVariable() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex nr = index(dc, "nr");
        // One action is made for each of the two events, both using the rewrite handler and the
        // mapping "{nrId}=var". The upload then writes the variable and the detach clears it.
        for (DocumentEventTypes event : new DocumentEventTypes[] {DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
                DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS}) {
            DocumentClassAction action = new DocumentClassAction();
            action.setDocumentClass(dc);
            action.setEvent(event);
            action.setHandlerType(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS);
            action.setActionValue2(nr.getId() + "=var");
            save(action);
        }
        String p = unique();
        String json = send("upload", "one", "documentClassId", dc.getId().toString(), "indexes[" + nr.getId() + "]", "7",
                "processId", p, "activityId", "act").andReturn().getResponse().getContentAsString();
        ActivityService activities = context.getBean(ActivityService.class);
        // The upload with nr=7 into process p at act is expected to set the activity variable var
        // to "7". After the detach it reads null.
        assertEquals("7", activities.getActivityContext(p, "act").get("var"));
        call(post("/api/documents/detach/" + p + "/act").param("fileIds", JsonPath.read(json, "$.id").toString()));
        assertEquals(null, activities.getActivityContext(p, "act").get("var"));
    }

    /** a right held in part reaches only the files meeting the condition of the user's protection */
    @Test
    public void partialRight() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex nr = index(dc, "nr");
        String user = unique();
        String classRight = "System.Archive.DocClasses." + dc.getId();
        // The user holds read in full but delete only conditionally, which is limited by the
        // protection condition index_{id}=7.
        save(new Right(user, false, classRight + ".read"));
        save(new Right(user, false, classRight + ".delete.conditional"));
        protect(dc, user, "index_" + nr.getId() + "=7");
        WfFile seven = stored(dc, nr, "7", null);
        WfFile eight = stored(dc, nr, "8", null);
        // The user tries to delete both files. Only the file with value 7 meets the condition and
        // goes, while the file with value 8 still loads as 8.txt.
        for (WfFile file : new WfFile[] {seven, eight}) {
            mvc().perform(as(user, delete("/api/documents/" + file.getId())));
        }
        assertEquals(null, file(seven.getId().intValue()));
        assertEquals("8.txt", file(eight.getId().intValue()).getFileName());
    }
}
