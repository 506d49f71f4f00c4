/*
 * Drives the Struts check-in submit with a multipart body built by hand, as a browser would post
 * it. A successful check-in is expected to forward to archive.jsp and store a new WfFile whose
 * version's parent is the original file, named after the uploaded part. An upload the class
 * refuses instead forwards to the page chosen by the forward field and leaves a message attribute.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CheckInFileSubmitTest extends ArchiveTest {

    /** the Struts form posted as the browser posts it */
    private MockHttpServletRequest form(String content, String... fields) {
        MockHttpServletRequest request = request("POST", "/CheckInFileSubmit.do", "admin");
        StringBuilder body = new StringBuilder();
        // Fields come as name/value pairs, so the array must have an even length. For example,
        // "fileId", "5", "comment", "c" writes two parts before the file part.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part always comes last and is always named new.txt, which is why the stored
        // version below is expected to carry that name.
        body.append("--b\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"new.txt\"\r\nContent-Type: text/plain\r\n\r\n")
                .append(content).append("\r\n--b--\r\n");
        // The boundary declared here has to match the "--b" delimiters written into the body, or
        // the multipart parser finds no parts.
        request.setContentType("multipart/form-data; boundary=b");
        request.setContent(body.toString().getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    public void checkIn() throws Exception {
        DocumentClass dc = docClass(20L);
        WfFile file = stored(dc, index(dc, "nr"), "old", null);
        assertEquals("/WEB-INF/jsp/archive/archive.jsp", struts(form("new", "fileId", file.getId().toString(), "comment", "c")).getForwardedUrl());
        // The new version is found through its parent file's id. uniqueResult expects exactly one
        // version at that point.
        WfFile version = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from WfFile where version.parentFile.id = :p", WfFile.class).setParameter("p", file.getId()).uniqueResult();
        });
        assertEquals("new.txt", version.getFileName());

        // The test expects this 26-character content to be refused for the class made with
        // docClass(20L), while the 3-character "new" above was accepted. forward=task sends the
        // refusal to task.jsp.
        MockHttpServletRequest big = form("far too long for the class", "fileId", file.getId().toString(), "forward", "task", "processId", "p");
        assertEquals("/WEB-INF/jsp/archive/task.jsp", struts(big).getForwardedUrl());
        assertEquals("Przekroczono_maksymalny_rozmiar_pliku.", big.getAttribute("message"));
    }
}
