/*
 * Tests the advanced process search through its Struts actions: the form post, paging, sorting and
 * filtering of results, rights, Excel and CSV export, saved views, and bulk abort and delete.
 * Before each test, three processes with a unique name prefix and the suffixes a, b and c are
 * created in a fresh package. Each gets an amount variable: 5 for a and 50 for the others. The
 * search helper posts the form and returns the session holding the search, and the get helper
 * reuses that session for result pages.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.WorkflowData.unique;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.Right;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.WorkflowData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.displaytag.util.ParamEncoder;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class AdvanceSearchTest extends WebTest {

    private static final String RESULT = "/WEB-INF/jsp/advanceSearchResult.jsp";
    /**
     * Display tag encodes its parameter names per table id, here task; p encodes p (page), o
     * (order), s (sort column) and e (export type).
     */
    private static final String PAGE = p("p");

    private static String p(String name) {
        return new ParamEncoder("task").encodeParameterName(name);
    }

    private String name;
    private String pack;

    @Before
    public void processes() throws Exception {
        name = unique("inv");
        pack = unique("pk");
        WorkflowData.xpdl(pack, 1, "amount:INTEGER");
        for (String suffix : new String[] {"a", "b", "c"}) {
            String id = WorkflowData.process(pack, name + suffix, "open.running", "admin");
            // Rows inserted directly into pwfl_variable give amount 5 to the process ending in a
            // and 50 to b and c; System.nanoTime supplies each row id.
            DBManagement.execute("insert into pwfl_variable (id, processId, activityId, name, varValue) values (?, ?, ?, 'amount', ?)",
                    System.nanoTime(), id, id + "a", suffix.equals("a") ? "5" : "50");
        }
    }

    /** Posts the search form: the fixed slots named, process name and amount shown as columns. */
    private MockHttpSession search(String user, String procName, String... more) throws Exception {
        MockHttpServletRequest post = request("POST", "/AdvanceProcessSearch.do", user);
        // Each fixed slot is named in order; slot 1 carries the process name and slot 20 the
        // amount variable, and both are marked active as columns.
        for (int i = 0; i < DBManagement.ADVANCE_SEARCH_FIXED.size(); i++) {
            post.setParameter("variable[" + i + "].name", DBManagement.ADVANCE_SEARCH_FIXED.get(i));
        }
        post.setParameter("variable[1].value", procName);
        post.setParameter("variable[1].active", "on");
        post.setParameter("variable[20].name", "amount");
        post.setParameter("variable[20].active", "on");
        for (int i = 0; i < more.length; i += 2) {
            post.setParameter(more[i], more[i + 1]);
        }
        // The post redirects to page 1 of the display tag table, and the search stays in the
        // session.
        assertTrue(struts(post).getRedirectedUrl().endsWith(PAGE + "=1&source=displaytag"));
        return (MockHttpSession) post.getSession();
    }

    private MockHttpServletRequest get(String path, MockHttpSession session, String... params) {
        MockHttpServletRequest get = request("GET", path, null);
        get.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            get.setParameter(params[i], params[i + 1]);
        }
        return get;
    }

    /**
     * Takes the first column of each result row, the process name.
     */
    private List<String> names(MockHttpServletRequest request) {
        return ((List<?>) request.getAttribute("alResult")).stream()
                .map(r -> ((AdvanceSearchResult) r).getAlVariables().get(0).getDisplayValue()).collect(Collectors.toList());
    }

    @Test
    public void searchRefinePageSortAndRights() throws Exception {
        MockHttpSession session = search("admin", name);
        MockHttpServletRequest page = get("/AdvanceProcessSearch.do", session, PAGE, "1", "source", "displaytag");
        assertEquals(RESULT, struts(page).getForwardedUrl());
        // Results come in name order, and the total of 3 is stored in the session as the string
        // iAmount.
        assertEquals(List.of(name + "a", name + "b", name + "c"), names(page));
        assertEquals("3", session.getAttribute("iAmount"));
        assertEquals("TRUE", page.getAttribute("adminMode"));

        // A filter on amount 50 narrows the same session's results to b and c.
        MockHttpServletRequest filter = get("/AdvanceProcessSearch.do", session, "source", "filter", "variable[0].name", "amount",
                "variable[0].value", "50");
        struts(filter);
        assertEquals(List.of(name + "b", name + "c"), names(filter));

        String bob = unique("bob");
        // bob gets page size 1 and only the view right on process definition wp1.
        ServiceFactory.getUserSettingsService().setUserSetting(bob, UserSetting.PAGE_SIZE, "1");
        TransactionWrapper.get().doInHibernateTransaction(s -> {
            return s.save(new Right(bob, false, "System.Workflow.Processes.View.wp1"));
        });
        // Process d is moved to the definition other, so bob does not see it.
        String hidden = WorkflowData.process(pack, name + "d", "open.running");
        DBManagement.execute("update pwfl_process_definition set processDefinitionId = 'other' where id ="
                + " (select processDefinition_id from pwfl_process where id = ?)", hidden);
        MockHttpSession bobs = search(bob, name);
        // With page size 1, bob's three visible processes make three pages; page 2 shows b,
        // iMaxPageSize is 3, and admin mode is off.
        MockHttpServletRequest sorted = get("/AdvanceProcessSearch.do", bobs, PAGE, "2", p("o"), "1", p("s"), "procName");
        struts(sorted);
        assertEquals(List.of(name + "b"), names(sorted));
        assertEquals("3", sorted.getAttribute("iMaxPageSize"));
        assertEquals("FALSE", sorted.getAttribute("adminMode"));
        // A page past the end redirects to the last page, 3.
        MockHttpServletRequest past = get("/AdvanceProcessSearch.do", bobs, PAGE, "9");
        assertTrue(struts(past).getRedirectedUrl().endsWith(PAGE + "=3&source=displaytag"));
    }

    @Test
    public void rangeOfAVariableWithBothBoundsAndTheInitiator() throws Exception {
        String def = unique("wp");
        // Both the package file and the database rows switch to a unique definition id, so
        // definition slot 0 matches only these processes.
        File xpdl = new File(WebTest.HOME, "packages/" + pack + "/1.xpdl");
        FileUtils.writeStringToFile(xpdl, FileUtils.readFileToString(xpdl, UTF_8).replace("wp1", def), UTF_8);
        DBManagement.execute("update pwfl_process_definition set processDefinitionId = ? where id in"
                + " (select processDefinition_id from pwfl_process where name like ?)", def, name + "%");
        // a and b get initiator ann. The amount range from 40 to 60 then excludes a (5), leaving
        // only b.
        DBManagement.execute("update pwfl_process set initiator = 'ann' where name in (?, ?)", name + "a", name + "b");
        MockHttpSession session = search("admin", name, "variable[0].value", def, "variable[20].value", "40",
                "variable[20].value2", "60", "variable[3].value", "ann");
        MockHttpServletRequest page = get("/AdvanceProcessSearch.do", session, PAGE, "1");
        assertEquals(RESULT, struts(page).getForwardedUrl());
        assertEquals(List.of(name + "b"), names(page));
    }

    @Test
    public void exportsTheTableAndTheSystemFiles() throws Exception {
        MockHttpSession session = search("admin", name);
        // Export type 2 without the system parameters still forwards to the result page, with all
        // three rows on one page.
        MockHttpServletRequest table = get("/AdvanceProcessSearch.do", session, p("e"), "2");
        assertEquals(RESULT, struts(table).getForwardedUrl());
        assertEquals(3, names(table).size());
        assertEquals("3", table.getAttribute("iPageSize"));
        try {
            // These system parameters switch on the file exports; the finally block deletes them.
            for (String parameter : new String[] {"UseSystemAdvanceSearchExcelExport", "UseSystemAdvanceSearchCsvExport"}) {
                DBManagement.execute("insert into pwfl_system_parameter (name, parameterValue) values (?, 'true')", parameter);
            }
            MockHttpServletRequest excel = get("/AdvanceProcessSearch.do", session, p("e"), "2");
            MockHttpServletResponse xlsx = struts(excel);
            assertTrue(xlsx.getHeader("Content-Disposition").contains("eksport.xlsx"));
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx.getContentAsByteArray()))) {
                // The workbook holds a header row plus three data rows (last row index 3); row 3
                // is c, with its name in column 1 and its amount in column 2.
                assertEquals(3, book.getSheetAt(0).getLastRowNum());
                assertEquals(name + "c", book.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
                assertEquals("50", book.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
            }
            // The export is audited for admin with the row count 3 as a parameter.
            assertEquals(1, DBManagement.query("select id from pwfl_audit where type = 'AUDIT_SEARCH_EXCEL_EXPORT' and userId = 'admin'"
                    + " and id in (select audit_id from pwfl_audit_param where param_value = '3')").size() > 0 ? 1 : 0);
            // Export type 1 gives CSV starting with the UTF-8 byte order mark, and every field is
            // quoted, the row number first.
            MockHttpServletResponse csv = struts(get("/AdvanceProcessSearch.do", session, p("e"), "1"));
            assertTrue(csv.getHeader("Content-Disposition").contains("eksport.csv"));
            byte[] bytes = csv.getContentAsByteArray();
            assertEquals((byte) 0xEF, bytes[0]);
            assertTrue(new String(bytes, "UTF-8").contains("\"1\",\"" + name + "a\",\"5\""));
        } finally {
            DBManagement.execute("delete from pwfl_system_parameter where name like 'UseSystemAdvanceSearch%'");
        }
    }

    /** CSV quotes as the standard does; a search matching nothing exports the header; no temporary file stays */
    @Test
    public void exportsQuoteMatchNothingAndLeaveNoTemporaryFile() throws Exception {
        // a's name gains a comma and quotes, so the CSV field must be quoted with its inner quotes
        // doubled.
        DBManagement.execute("update pwfl_process set name = ? where name = ?", name + "a, \"x\"", name + "a");
        File temp = Files.createTempDirectory("poi").toFile();
        // POI temporary files go to a new directory, which must be empty after the Excel export;
        // the default strategy is restored in finally.
        TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy(temp));
        try {
            for (String parameter : new String[] {"UseSystemAdvanceSearchExcelExport", "UseSystemAdvanceSearchCsvExport"}) {
                DBManagement.execute("insert into pwfl_system_parameter (name, parameterValue) values (?, 'true')", parameter);
            }
            String csv = struts(get("/AdvanceProcessSearch.do", search("admin", name), p("e"), "1")).getContentAsString(UTF_8);
            assertTrue(csv.contains("\"1\",\"" + name + "a, \"\"x\"\"\",\"5\""));
            struts(get("/AdvanceProcessSearch.do", search("admin", name), p("e"), "2"));
            assertEquals(0, temp.list().length);

            // A search matching nothing exports only the header: the byte order mark plus the Lp.
            // column in CSV, and a workbook whose last row index is 0.
            assertEquals("\uFEFF\"Lp.\"", struts(get("/AdvanceProcessSearch.do", search("admin", unique("none")), p("e"), "1")).getContentAsString(UTF_8));
            MockHttpServletResponse xlsx = struts(get("/AdvanceProcessSearch.do", search("admin", unique("none")), p("e"), "2"));
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx.getContentAsByteArray()))) {
                assertEquals(0, book.getSheetAt(0).getLastRowNum());
            }
        } finally {
            TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy());
            FileUtils.deleteQuietly(temp);
            DBManagement.execute("delete from pwfl_system_parameter where name like 'UseSystemAdvanceSearch%'");
        }
    }

    @Test
    public void savedViewRunsWithItsNameAndManyTasksMode() throws Exception {
        // A saved view for admin, shown as results only, with a procName slot and a taskName slot
        // set to Approve.
        DBManagement.execute("insert into pwfl_user_search_view (userName, viewName, showFormOnResult, showSearchResultOnResult)"
                + " values ('admin', ?, 'false', 'true')", name);
        Object id = DBManagement.query("select id from pwfl_user_search_view where viewName = ?", name).get(0).get("id");
        DBManagement.execute("insert into pwfl_user_search_view_variable (view_id, idx, name, varValue, active, columnPosition)"
                + " values (?, 0, 'procName', ?, 'on', 1), (?, 1, 'taskName', 'Approve', 'on', 2)", id, name, id);
        DBManagement.execute("insert into pwfl_process_data (processDefId, activityDefId, dataKey, dataValue) values ('', 'Approve', 'AdditionalButtons', 'Send')");
        MockHttpServletRequest run = request("GET", "/SearchViewFromUserView.do", "admin");
        // acceptManyTasks in the session is passed on to the request; the view searches activities
        // and finds three rows.
        run.getSession().setAttribute("acceptManyTasks", "true");
        run.setParameter("viewId", id.toString());
        assertEquals(RESULT, struts(run).getForwardedUrl());
        assertEquals(name, run.getAttribute("viewName"));
        assertEquals("TRUE", run.getAttribute("activitiesSearch"));
        assertEquals(3, names(run).size());
        assertEquals("TRUE", run.getAttribute("acceptManyTasks"));
        assertEquals("FALSE", run.getAttribute("confirmButton"));
        assertEquals(List.of(), run.getAttribute("menu"));

        MockHttpServletRequest unknown = request("GET", "/SearchViewFromUserView.do", "admin");
        // An unknown view id leads to the error page.
        unknown.setParameter("viewId", "999999");
        assertEquals("/WEB-INF/jsp/error.jsp", struts(unknown).getForwardedUrl());
    }

    @Test
    public void bulkAbortAndDeleteRefuseAChangedCount() throws Exception {
        MockHttpSession session = search("admin", name);
        // The amount parameter must equal the count the search found: 2 against 3 is refused with
        // nothing changed, and 3 aborts all three.
        MockHttpServletRequest changed = get("/AbortAdvanceSearchedProcesses.do", session, "amount", "2");
        struts(changed);
        assertEquals("The search changed in another window. No process was deleted.", session.getAttribute("message"));
        struts(get("/AbortAdvanceSearchedProcesses.do", session, "amount", "3"));
        assertEquals("Processes aborted: 3", session.getAttribute("message"));
        assertEquals(3, DBManagement.query("select id from pwfl_process where name like ? and state = 'closed.aborted'", name + "%").size());
        // Deleting with the matching count removes the aborted processes.
        struts(get("/DeleteAdvanceSearchedProcesses.do", session, "amount", "3"));
        assertEquals("Processes deleted: 3", session.getAttribute("message"));
        assertEquals(0, DBManagement.query("select id from pwfl_process where name like ?", name + "%").size());
    }

    @Test
    public void deleteProcessNeedsTheRightAndReportsErrors() throws Exception {
        String id = (String) DBManagement.query("select id from pwfl_process where name = ?", name + "a").get(0).get("id");
        // A user without the delete right is sent back to the result page with a message.
        MockHttpServletRequest denied = request("GET", "/DeleteProcess.do", unique("bob"));
        denied.setParameter("ProcessId", id);
        assertEquals(RESULT, struts(denied).getForwardedUrl());
        assertEquals("You have no right to delete the process", denied.getSession().getAttribute("message"));

        MockHttpServletRequest delete = request("GET", "/DeleteProcess.do", "admin");
        delete.setParameter("ProcessId", id);
        struts(delete);
        assertEquals("Process Invoice has been deleted", delete.getSession().getAttribute("message"));
        // After deletion, the process row is gone.
        assertTrue(DBManagement.query("select id from pwfl_process where id = ?", id).isEmpty());

        // Deleting the same id again fails, and the message starts with the error text.
        MockHttpServletRequest missing = request("GET", "/DeleteProcess.do", "admin");
        missing.setParameter("ProcessId", id);
        struts(missing);
        assertTrue(((String) missing.getSession().getAttribute("message")).startsWith("Error deleting the process . Cause:"));
    }
}
