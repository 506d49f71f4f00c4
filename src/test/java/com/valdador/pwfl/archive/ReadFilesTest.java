/*
 * Checks the read paths to stored files: the ShowFileServlet, the ShowFile.do viewer,
 * ShowDocumentFromArchive.do, and Goto.do searches by class or by document set. Admin reads the
 * content. A user without rights, or a request with no user, gets a page saying "You have no
 * rights to this". A conditional read right opens only files matching the protection, and a
 * process key opens a file attached to that process. Goto.do opens the viewer for one hit, lists
 * several hits on documents.jsp, and redirects to the default view when nothing matches.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.LinkTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.servlet.ShowFileServlet;
import com.talrarex.struts.action.ShowFileAction;
import com.talrarex.util.Tools;
import com.valdador.pwfl.util.ShaKey;

import java.io.File;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ReadFilesTest extends ArchiveTest {

    private static final String VIEWER = "/WEB-INF/jsp/archive/showFile.jsp";

    /**
     * Every request gets a User-Agent header. Params are name/value pairs set as request
     * parameters, so they must come in even numbers.
     */
    private MockHttpServletRequest req(String path, String user, String... params) {
        MockHttpServletRequest request = request("GET", path, user);
        request.addHeader("User-Agent", "test");
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        return request;
    }

    /**
     * Runs ShowFileServlet directly and returns the body, which holds either the file content or
     * the refusal text.
     */
    private String servlet(String user, String... params) throws Exception {
        return run(req("/ShowFileServlet", user, params), new ShowFileServlet()).getContentAsString();
    }

    @Test
    public void readFiles() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex nr = index(dc, "nr");
        String value = unique();
        // The unique value serves as both the stored content and the index value, so the servlet
        // body is expected to equal it and searches on nr find it.
        WfFile file = stored(dc, nr, value, null);
        String id = file.getId().toString();
        assertEquals(value, servlet("admin", "fileId", id));
        assertTrue(servlet(unique(), "fileId", id).contains("You have no rights to this"));
        assertTrue(servlet(null, "fileId", id).contains("You have no rights to this"));

        // ShowFile.do takes the file id Base64-encoded in fileName. Without applet it forwards to
        // the viewer with extension set; with an empty applet parameter it writes the content
        // itself.
        MockHttpServletRequest show = req("/ShowFile.do", "admin", "fileName", Tools.encodeStringBase64(id));
        assertEquals(VIEWER, struts(show).getForwardedUrl());
        assertEquals("txt", show.getAttribute("extension"));
        assertEquals(value, struts(req("/ShowFile.do", "admin", "fileName", Tools.encodeStringBase64(id), "applet", "")).getContentAsString());

        // ShowDocumentFromArchive.do finds the file by class name, index name and value, then puts
        // its id into the fileId attribute for the viewer.
        MockHttpServletRequest fromArchive = req("/ShowDocumentFromArchive.do", "admin", "type", "docclass", "objectName", dc.getName(),
                "indexName", "nr", "value", value);
        assertEquals(VIEWER, struts(fromArchive).getForwardedUrl());
        assertEquals(id, fromArchive.getAttribute("fileId"));

        // Goto with search=class names the class, and each index value is passed as
        // indices[indexName].
        MockHttpServletRequest one = req("/Goto.do", "admin", "search", "class", "name", dc.getName(), "indices[nr]", value);
        assertEquals(VIEWER, struts(one).getForwardedUrl());
        assertEquals(id, one.getAttribute("fileId"));
        // A second file with the same value makes two hits, so Goto lists them on documents.jsp
        // with pageSize "2" instead of opening the viewer.
        stored(dc, nr, value, null);
        MockHttpServletRequest two = req("/Goto.do", "admin", "search", "class", "name", dc.getName(), "indices[nr]", value);
        assertEquals("/WEB-INF/jsp/archive/documents.jsp", struts(two).getForwardedUrl());
        assertEquals("2", two.getAttribute("pageSize"));
        assertEquals("/ShowUserDefaultView.do",
                struts(req("/Goto.do", "admin", "search", "class", "name", dc.getName(), "indices[nr]", "none")).getRedirectedUrl());
    }

    /** a set is searched through its indexes' connections to the classes' indexes */
    @Test
    public void gotoDocumentSet() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex nr = index(dc, "nr");
        String value = unique();
        stored(dc, nr, value, null);
        stored(dc, nr, value, null);
        stored(dc, nr, unique(), null);
        // The set is linked to the nr index, and the search addresses the set's index as setNr.
        // Two of the three stored files carry the value, hence pageSize "2".
        LinkTable link = set(dc, nr);
        MockHttpServletRequest request = req("/Goto.do", "admin", "search", "link", "name", link.getLinkName(), "indices[setNr]", value);
        struts(request);
        assertEquals(link.getLinkName(), request.getAttribute("name"));
        assertEquals("2", request.getAttribute("pageSize"));
    }

    /** a read right held in part reads only the files meeting the condition of the user's protection */
    @Test
    public void partialReadRight() throws Exception {
        DocumentClass dc = docClass(null);
        DocumentClassIndex nr = index(dc, "nr");
        String user = unique();
        save(new Right(user, false, "System.Archive.DocClasses." + dc.getId() + ".read.conditional"));
        protect(dc, user, "index_" + nr.getId() + "=7");
        // With the condition index_{id}=7, the file valued 7 is served and the file valued 8 gets
        // the refusal page.
        assertEquals("7", servlet(user, "fileId", stored(dc, nr, "7", null).getId().toString()));
        assertTrue(servlet(user, "fileId", stored(dc, nr, "8", null).getId().toString()).contains("You have no rights to this"));
    }

    /** the key of a process the file is attached to opens it to a user without the class's right */
    @Test
    public void processRightKey() throws Exception {
        DocumentClass dc = docClass(null);
        String process = unique();
        WfFile file = stored(dc, index(dc, "nr"), "attached", process);
        String id = file.getId().toString();
        // The key comes from ShaKey for the process id. Appending a single character makes it
        // fail, so the key must match exactly.
        String key = context.getBean(ShaKey.class).get(process);
        assertEquals("attached", servlet(unique(), "fileId", id, "processRightKey", key));
        assertTrue(servlet(unique(), "fileId", id, "processRightKey", key + "x").contains("You have no rights to this"));
    }

    /** the viewer gets the name escaped for a script; a download broken off still closes the stored file */
    @Test
    public void showFileEscapesTheNameAndClosesTheFile() throws Exception {
        DocumentClass dc = docClass(null);
        WfFile file = stored(dc, index(dc, "nr"), "it's", null);
        String name = Tools.encodeStringBase64(file.getId().toString());
        MockHttpServletRequest show = req("/ShowFile.do", "admin", "fileName", name);
        struts(show);
        // The apostrophe is escaped with a backslash for a script, turning it's.txt into
        // it\'s.txt.
        assertEquals("it\\'s.txt", show.getAttribute("originalFilename"));

        MockHttpServletResponse broken = new MockHttpServletResponse();
        // Forbidding the output stream makes the download fail while the file is open. The action
        // is run directly with a mapping that holds only the showFileMessage forward.
        broken.setOutputStreamAccessAllowed(false);
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("showFileMessage", VIEWER, false));
        new ShowFileAction().execute(mapping, null, req("/ShowFile.do", "admin", "fileName", name, "applet", ""), broken);
        String path = new File(file.getFullPath()).getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors on Linux. None of them may resolve
        // to the stored file, which shows the file was closed despite the failure.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(path, fd.getCanonicalPath());
        }
    }

    /** a plain "indices" parameter beside the index values names no index */
    @Test
    public void gotoWithAPlainIndicesParameter() throws Exception {
        DocumentClass dc = docClass(null);
        String value = unique();
        stored(dc, index(dc, "nr"), value, null);
        // The extra plain "indices" value must not be read as an index, so the single hit still
        // opens the viewer.
        MockHttpServletRequest one = req("/Goto.do", "admin", "search", "class", "name", dc.getName(), "indices[nr]", value, "indices", "x");
        assertEquals(VIEWER, struts(one).getForwardedUrl());
    }
}
