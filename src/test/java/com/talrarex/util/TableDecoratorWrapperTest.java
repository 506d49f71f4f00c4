/*
 * Checks the HTML that each TableDecoratorWrapper column produces for the row types the
 * application's tables show, with one test per area. col builds a fresh decorator for each call,
 * so nothing carries over between assertions. b64 and key compute the expected fileName and key
 * parameters the same way for every test, and save persists the rights the rights test needs. Most
 * assertions look for one link fragment rather than the whole HTML.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.struts.action.plugins.PluginConfigurationAction.PluginRight;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import java.util.Base64;
import java.util.Collections;

import org.apache.commons.beanutils.PropertyUtils;
import org.displaytag.model.TableModel;
import org.displaytag.properties.TableProperties;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;

/**
 * The decorator's columns for rows of each group, through displaytag's lifecycle and property lookup.
 */
public class TableDecoratorWrapperTest extends WebTest {

    /** the decorator's column for the row, as a displaytag table reads it */
    private String col(Object row, String property) throws Exception {
        // The session user is admin, which the rights and users tests rely on: admin rows get no
        // delete or deactivate links.
        MockHttpServletRequest request = request("GET", "/x.do", "admin");
        MockPageContext page = new MockPageContext(servletContext, request);
        TableDecoratorWrapper decorator = new TableDecoratorWrapper();
        // The decorator gets a one-row list and a table model built from displaytag's properties
        // for this request, in the order displaytag itself calls before reading columns.
        decorator.init(page, Collections.singletonList(row), new TableModel(TableProperties.getInstance(request), "UTF-8", page));
        // Makes the row at index 0 the current row, the one the column getters read.
        decorator.initRow(row, 0, 0);
        // PropertyUtils calls the decorator's getter for the property, for example getLink1 for
        // "link1".
        return (String) PropertyUtils.getProperty(decorator, property);
    }

    private static String b64(long id) {
        // Encodes the decimal text of the id, so b64(42) encodes the two characters "42"; links
        // are expected to carry this value as fileName.
        return Base64.getEncoder().encodeToString(String.valueOf(id).getBytes());
    }

    private String key(String id) {
        // The key expected in history links comes from the ShaKey bean of the same application
        // context.
        return context.getBean(ShaKey.class).get(id);
    }

    private static void save(Object entity) {
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.save(entity);
        });
    }

    @Test
    public void tasks() throws Exception {
        // An assignment's execute link passes the activity and process ids to ProcesActivity.do.
        assertTrue(col(new StrutsWfAssignment("a1", "p1"), "link1").contains("ProcesActivity.do?activityId=a1&processKey=p1\">Execute"));
        // The hidden link is a bare query string with no page name, ending in the redirect value.
        assertEquals("activityId=a1amp;processKey=p1amp;redirect=r", col(new ActivityAssignment("a1", "p1", "r"), "hiddenLink"));
        // With the flag true the history row links to the task itself; with false it links to the
        // history detail, which carries the key for the activity id.
        assertTrue(col(new HistoryVariable("a1", "p1", true), "taskLink").contains("ProcesActivity.do?activityId=a1&processKey=p1"));
        assertTrue(col(new HistoryVariable("a1", "p1", false), "taskLink").contains("ShowDetailHistory.do?histActivityId=a1&ProcessId=p1&key=" + key("a1")));
        // A successful status links with the key; a failed one links by process key and activity
        // id instead.
        assertTrue(col(new ActivityStatusExtended(ActivityStatusType.SUCCESSFUL, "p1", "a1"), "activityStatusesLink").contains("&key=" + key("a1")));
        assertTrue(col(new ActivityStatusExtended(ActivityStatusType.FAILED, "p1", "a1"), "activityStatusesLink").contains("processKey=p1&activityId=a1"));
        AdvanceSearchResult result = new AdvanceSearchResult("p1", "a1", "<a href=\"api/activities/p1/a1\">", null);
        // The row link is expected to be the href taken out of the stored anchor.
        assertEquals("api/activities/p1/a1", col(result, "advanceRowLink"));
        // The checkbox value joins the process and activity ids with a semicolon.
        assertTrue(col(result, "checkBoxForAcceptManyTasks").contains("name=\"acceptManyTasksCheckBox\" value=\"p1;a1\""));
    }

    @Test
    public void processes() throws Exception {
        // Document id "42" feeds documentLink, and the process name contains angle brackets so
        // processInfoLink's escaping is checked.
        SearchProcessVariable process = new SearchProcessVariable("p1", "a1", "42", false, "Leave <1>", "d", "bob", null, null);
        String links = col(process, "processViewLink");
        // One column holds both the history view, keyed by process id, and the delete link.
        assertTrue(links.contains("ShowProcessHistory.do?ProcessId=p1&key=" + key("p1")) && links.contains("DeleteProcess.do?ProcessId=p1"));
        assertTrue(col(process, "documentLink").contains("ShowFile.do?fileName=" + b64(42)));
        assertTrue(col(process, "hiddenTaskVariableLink").startsWith("ShowDetailHistory.do?histActivityId=a1&ProcessId=p1"));
        assertTrue(col(process, "processInfoLink").contains("Leave &amp;lt;1&amp;gt;"));
    }

    @Test
    public void documentsInATask() throws Exception {
        ActivityVariable attached = new ActivityVariable("v", "v", "");
        attached.setSProcessId("p1");
        attached.setSActivityId("a1");
        attached.setIID("7");
        attached.setSPerformer("bob");
        attached.m_sOwner = "bob";
        // bob owns and performs the task, and the file is in edit state for BOB; show, delete and
        // check-in links are expected, with no check-out.
        attached.setExtendedDocumentData(new ExtendedDocumentData(42, 3L, 0, new FileVersions("STATE_EDIT", "BOB"), true, "bob", "p1", "a1"));
        String links = col(attached, "showDocumentLink");
        assertTrue(links.contains("ShowFile.do?fileName=" + b64(42) + "&processId=p1"));
        assertTrue(links.contains("DeleteDocumentFromProcess.do?fileId=7&processId=p1&activityId=a1"));
        assertTrue(links.contains("CheckInFile.do?documentId=42&classId=3") && !links.contains("CheckOutFile.do"));
        // Only the owner changes, to ann, and the delete and check-in links are then expected to
        // disappear.
        attached.m_sOwner = "ann";
        attached.setExtendedDocumentData(new ExtendedDocumentData(42, 3L, 0, new FileVersions("STATE_EDIT", "BOB"), true, "ann", "p1", "a1"));
        links = col(attached, "showDocumentLink");
        assertFalse(links.contains("DeleteDocumentFromProcess.do") || links.contains("CheckInFile.do"));
        DocumentData found = new DocumentData(43, "f", "d", 3L);
        found.setSProcessId("p1");
        found.setSActivityId("a1");
        // A document found for a task links to adding it to that process and activity.
        assertTrue(col(found, "documentForTaskLink").contains("AddDocumentToProcess.do?fileId=43&docclassId=3&processId=p1&activityId=a1"));
    }

    @Test
    public void archiveDocuments() throws Exception {
        // Rights 1 | 4 give 5, expected to yield edit, delete and check-out links; 2 | 8 give 10,
        // expected to yield none of them.
        String all = col(new ExtendedDocumentData(42, 3L, 1 | 4, null, true, "bob", null, null), "documentActionLink");
        assertTrue(all.contains("fileName=" + b64(42)) && all.contains("EditDocument.do?documentId=42&docClassId=3"));
        assertTrue(all.contains("DeleteDocument.do?documentId=42&docClassId=3&fileId=42") && all.contains("CheckOutFile.do?fileId=42"));
        String none = col(new ExtendedDocumentData(42, 3L, 2 | 8, null, true, "bob", null, null), "documentActionLink");
        assertFalse(none.contains("EditDocument.do") || none.contains("DeleteDocument.do") || none.contains("CheckOutFile.do"));
        DocumentData found = new DocumentData(43, "f", "d", 3L);
        // Rights 1 alone is expected to give delete without edit in the old-style column.
        found.setLDocumentRights(1);
        String old = col(found, "oldDocumentActionLink");
        assertTrue(old.contains("DeleteDocument.do?documentId=43") && !old.contains("EditDocument.do"));
        // The hidden column is only the fileName parameter.
        assertEquals("fileName=" + b64(43), col(found, "hiddenDocumentLink"));
    }

    @Test
    public void archiveConfiguration() throws Exception {
        String index = col(new IndexTable(5L, "nr", "STRING", null, "3"), "indexLink");
        assertTrue(index.contains("DeleteIndex.do?indexId=5&docclassId=3") && index.contains("EditIndex.do?indexId=5&docclassId=3"));
        Directory root = new Directory(1L, "in<box>", null);
        // A child directory shows its root's name with the angle brackets HTML-escaped.
        assertEquals("in&lt;box&gt;", col(new Directory(2L, "x", root), "rootDirectoryName"));
        assertTrue(col(root, "directoryLink").contains("DeleteDirectory.do?directoryId=1"));
    }

    @Test
    public void rights() throws Exception {
        // The nanoTime suffix gives a user with no stored rights.
        String nobody = "dec-nobody-" + System.nanoTime();
        String links = col(new DocClassProtection(nobody, "false", "3"), "docClassProtectionLink");
        assertTrue(links.contains("DeleteDocClassProtection.do?") && links.contains("userName=" + nobody) && links.contains("EditDocClassProtection.do"));
        // For admin the column is the plain text "Administration->Rights" instead of links.
        assertEquals("Administration->Rights", col(new DocClassProtection("admin", "false", "3"), "docClassProtectionLink"));
        String reader = "dec-reader-" + System.nanoTime();
        // A read right plus a protection on doc class 3 is expected to make the edit link
        // conditional.
        save(new Right(reader, false, "System.Archive.DocClasses.read"));
        DocumentProtection protection = new DocumentProtection();
        protection.setDocClassId(3L);
        protection.setUserId(reader);
        save(protection);
        assertTrue(col(new DocClassProtection(reader, "false", "3"), "docClassProtectionLink").contains("&conditionalEditOnly=true"));
        assertTrue(col(new PluginRight("pl", nobody, false), "pluginRightsLink").contains("DeletePluginRight.do?"));
        assertEquals("Administration->Rights", col(new PluginRight("pl", "admin", false), "pluginRightsLink"));
        // Link protections pass the user, the group flag and the link id to the delete action.
        assertTrue(col(new LinkProtection(nobody, "false", "9"), "linkProtectionLink").contains("DeleteLinkProtection.do?userId=" + nobody + "&isGroup=false&linkId=9"));
    }

    @Test
    public void packages() throws Exception {
        assertTrue(col(new PackageInfo("pk"), "packageLink").contains("UpdatePackage.do?pkgId=pk&actionType=packageHeader"));
        // The user id "Ann Lee" is expected URL-encoded, with the space as %20.
        assertTrue(col(new MapInfo("Ann Lee", "pk", "pd", "pa"), "mapLink").contains("DeleteMap.do?pkgId=pk&procDefId=pd&partId=pa&userId=Ann%20Lee"));
        assertTrue(col(new ProcesType("pd", "pk"), "editProcessLink").contains("EditProcess.do?procTypeId=pd&processPackageId=pk"));
        String docClass = col(new ProcessDocumentClass(4L, "pd"), "processDocClassLink");
        // A process document class links by its id to the delete action, with Delete as the link
        // text.
        assertTrue(docClass.contains("DeleteProcessDocumentClass.do?") && docClass.contains("procDocClassId=4") && docClass.contains(">Delete<"));
    }

    @Test
    public void usersAndGroups() throws Exception {
        String active = col(new UserInfo(true, "ann", null), "userLink");
        // An active user other than admin gets edit and deactivate links; admin gets no deactivate
        // link.
        assertTrue(active.contains("EditUser.do?userId=") && active.contains("initDeactivatePanel"));
        assertFalse(col(new UserInfo(true, "admin", null), "userLink").contains("initDeactivatePanel"));
        // An inactive user gets a delete link built in JavaScript, with the id passed through
        // encodeURIComponent.
        assertTrue(col(new UserInfo(false, "ann", null), "userLink").contains("DeleteUser.do?userId=\"+encodeURIComponent(\"ann"));
        // Only the userId parameter of the add-group link is checked.
        assertTrue(col(new GroupInfo("Sales & Co", "ann"), "shortAddGroupLink").contains("userId=ann"));
        Substitution substitution = new Substitution();
        substitution.setId(11L);
        substitution.setSubstituted(new User());
        substitution.setSubstitute(new User());
        // A delegation without a finish date gets a delete link.
        assertTrue(col(new SubstitutionDto(substitution), "delegationLink").contains("DeleteDelegation.do?delegationId=11"));
        substitution.setFinishDate(1000L);
        // With a finish date 1000 ms after the epoch, long past, the column is expected to be
        // empty.
        assertEquals("", col(new SubstitutionDto(substitution), "delegationLink"));
        assertTrue(col(new CalendarShareTable(8L, "ann", "bob", false), "userCalendarShareLink").contains("DeleteUserCalendarShare.do?userCalendarShareId=8"));
    }

    @Test
    public void organisation() throws Exception {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setId(6L);
        unit.setSymbol("HR");
        unit.setName("O'Neil");
        // The symbol and name are joined with " - ", and the apostrophe becomes &#39; inside the
        // JavaScript call.
        assertTrue(col(unit, "shortOrgUnitLink").contains("SetOrgUnitIdName(\"6\", \"HR - O&#39;Neil\""));
        unit.setName("Dział C:\\Dane");
        // A backslash in the name is expected doubled for the JavaScript string, while non-ASCII
        // letters stay as they are.
        assertTrue(col(unit, "shortOrgUnitLink").contains("\"Dział C:\\\\Dane\""));
        assertTrue(col(new PositionInfo("12"), "positionLink").contains("EditPosition.do?positionId=12"));
        assertTrue(col(new RoleIdNameList(13L), "roleLink").contains("deletePositionRole(\"13\")"));
        assertTrue(col(new OrgUnitInfo("6"), "orgUnitLink").contains("DeleteOrgUnit.do?orgUnitId=6"));
    }

    @Test
    public void viewsAndReports() throws Exception {
        String jasper = col(new ReportsTable(21L, ReportsTable.REPORT_TYPE_JASPER), "reportLink");
        // A Jasper report offers both HTML and PDF output; the "html" type on the next line offers
        // no PDF.
        assertTrue(jasper.contains("CreateSavedReport.do?reportId=21&reportType=html") && jasper.contains("reportType=pdf"));
        assertFalse(col(new ReportsTable(21L, "html"), "reportLink").contains("reportType=pdf"));
        assertTrue(col(new ReportsTable(21L, null), "reportsLink").contains("DeleteReports.do?reportId=21"));
        assertTrue(col(new com.talrarex.database.UserSearchViewTable(22L, "ann", "v", null, null, null, null), "shortUserViewsLink")
                .contains("SearchViewFromUserView.do?viewId=22"));
    }

    @Test
    public void commentsScheduledTasksPlugins() throws Exception {
        assertTrue(col(new CommentsTable(31L, true), "showCommentLink").contains("deleteComment(31)"));
        // Without the flag the column is just the word Delete, with no script call.
        assertEquals("Delete", col(new CommentsTable(31L, false), "showCommentLink"));
        assertTrue(col(new ScheduledTasksTable(32L), "scheduledTasksLink").contains("RunScheduledTask.do?scheduledTaskId=32"));
        String plugin = col(new PluginConfiguration("pl"), "pluginsLink");
        // One plugin cell holds both the uninstall and the configure link.
        assertTrue(plugin.contains("UninstallPlugin.do?pluginId=pl") && plugin.contains("PluginConfiguration.do?pluginId=pl"));
    }
}
