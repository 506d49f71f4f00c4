/*
 * Tests the package-processes servlet, which lists the processes of one package version and moves
 * them to another version or removes them. Each test creates a uniquely named package with its
 * XPDL versions and processes. The call helper then sends requests as admin, with packageId and
 * packageVersion always set.
 */
package com.talrarex.servlet.packages;

import static com.valdador.pwfl.workflow.WorkflowData.process;
import static com.valdador.pwfl.workflow.WorkflowData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.workflow.WorkflowData;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class PackageProcessesServletTest extends WebTest {

    private String pack;

    private MockHttpServletResponse call(String method, String version, String... params) throws Exception {
        MockHttpServletRequest request = request(method, "/PackageProcesses", "admin");
        request.setParameter("packageId", pack);
        request.setParameter("packageVersion", version);
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        return run(request, new PackageProcessesServlet());
    }

    @Test
    public void processesOfAPackageVersionAreListedMovedAndRemoved() throws Exception {
        pack = unique("pk");
        // Version 1 declares amount as INTEGER and version 2 as STRING, so moving to the newest
        // version runs into a type change.
        WorkflowData.xpdl(pack, 1, "amount:INTEGER");
        WorkflowData.xpdl(pack, 2, "amount:STRING");
        String alpha = process(pack, "Alpha", "open.running");
        String beta = process(pack, "Beta", "open.running");
        process(pack, "Gamma", "open.running");
        // Filtering on Alpha and Gamma, sorted by name descending with page size 1, gives a total
        // of 2 and a first page holding only Gamma.
        String page = call("GET", "1", "start", "0", "limit", "1", "sort", "name", "dir", "DESC",
                "filter", "[{\"field\":\"name\",\"type\":\"list\",\"value\":[\"Alpha\",\"Gamma\"]}]").getContentAsString();
        assertTrue(page, page.startsWith("{\"results\":2,\"processes\":[{\"id\":\"") && page.contains("\"name\":\"Gamma\"") && !page.contains("Alpha"));
        // An unknown version answers 400.
        assertEquals(400, call("GET", "9").getStatus());

        String selected = "[{\"id\":\"" + alpha + "\",\"procDefId\":\"wp1\"}]";
        // Moving to the newest version is refused with reason compatibility and names the changed
        // variable; with force set, the same move succeeds with no failures.
        String refused = call("POST", "1", "actionType", "newest", "processes", selected).getContentAsString();
        assertTrue(refused, refused.contains("\"reason\":\"compatibility\"") && refused.contains("amount"));
        assertEquals("{\"failureIds\":[],\"success\":true}", call("POST", "1", "actionType", "newest", "processes", selected, "force", "true").getContentAsString());
        assertTrue(call("GET", "2").getContentAsString().contains(alpha));
        assertEquals("{\"success\":true}", call("POST", "1", "actionType", "check").getContentAsString());
        // Moving Beta to version 7, which no package file here defines, lists Beta among the
        // failures while the call as a whole still reports success.
        assertEquals("{\"failureIds\":[\"" + beta + "\"],\"success\":true}",
                call("POST", "1", "actionType", "version", "version", "7", "force", "true", "processes", selected.replace(alpha, beta)).getContentAsString());

        // After Alpha's move, version 1 holds Beta and Gamma; the string filter gam removes only
        // Gamma, so one process remains.
        assertEquals("{success:true, total:1 }", call("POST", "1", "actionType", "remove",
                "filter", "[{\"field\":\"name\",\"type\":\"string\",\"value\":\"gam\"}]").getContentAsString());
        assertTrue(call("GET", "1").getContentAsString().startsWith("{\"results\":1,"));
    }

    @Test
    public void anActivityTheTargetVersionLacksKeepsTheProcessesBack() throws Exception {
        pack = unique("pk");
        WorkflowData.xpdl(pack, 2);
        // Version 1 is written by hand with an activity approve in process wp1 that version 2
        // lacks, so the move is refused and names that activity.
        FileUtils.writeStringToFile(new File(HOME, "packages/" + pack + "/1.xpdl"), "<Package Id='" + pack + "'><WorkflowProcesses><WorkflowProcess"
                + " Id='wp1'><Activities><Activity Id='approve'/></Activities></WorkflowProcess></WorkflowProcesses></Package>", StandardCharsets.UTF_8);
        String refused = call("POST", "1", "actionType", "newest").getContentAsString();
        assertTrue(refused, refused.contains("\"reason\":\"compatibility\"") && refused.contains("Activity approve of process wp1"));
    }
}
