/*
 * Renders the per-row HTML and JavaScript cells of many display tag tables across the web UI.
 * TableDecoratorWrapper extends TableDecorator. After init ties it to the page and the request,
 * each getter casts getCurrentRowObject to the row type its table expects and returns a string.
 * Most strings are anchors: confirm dialogs wrapped around AjaxJspTag.PreFunctionUpdateInvoke
 * calls that reload a named div. Some are bare query fragments. Labels come from the request-bound
 * oMessage, history links carry a ShaKey value, and several document cells share the alternating
 * bLeft flag. Private helpers escape text for onclick attributes, build Struts .do links and copy
 * paging, sort and order parameters from the request.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.action.DeleteDocClassConditionalProtectionAction;
import com.talrarex.struts.action.DeleteDocClassProtectionAction;
import com.talrarex.struts.action.DeleteProcessDocumentClassAction;
import com.talrarex.struts.action.plugins.DeletePluginRightAction;
import com.talrarex.struts.action.plugins.PluginConfigurationAction;
import com.talrarex.struts.action.plugins.UninstallPluginAction;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.DocumentClassesAssociationTable;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.api.RootException;

/**
 * Display tag calls these getters for the row being rendered, so each reads getCurrentRowObject
 * and casts it to one row type. A row of another type makes the cast throw ClassCastException,
 * which the throws clauses let reach the page. Apart from bLeft, no getter keeps state between
 * rows.
 */
public class TableDecoratorWrapper extends TableDecorator {

    /**
     * Passed as the second argument of the JavaScript Viewer call and flipped after each link that
     * uses it, so successive rows alternate false, true, false. getDocumentActionLink,
     * getOldDocumentActionLink, getDocumentLink, getShowDocumentLink and getDocumentForTaskLink
     * all flip the same field, so on one decorator they continue a single sequence.
     */
    private boolean bLeft = false;
    public static Logger log = Logger.getLogger(TableDecoratorWrapper.class);
    /**
     * Source of every oMessage.getString label; replaced in init by an instance built from the
     * current HTTP request.
     */
    private I18N oMessage;
    /**
     * Looked up from the Spring context when the decorator is constructed; its get result is
     * appended as the key parameter of ShowProcessHistory.do and ShowDetailHistory.do links.
     */
    private ShaKey key = SpringContext.getBean(ShaKey.class);
    /**
     * ParamEncoder derives a table-specific request parameter name from a table id and a display
     * tag parameter letter, so the task and group tables keep separate order, sort and page
     * parameters. The six names are computed once per decorator and read by the build*Parameter
     * helpers at the end.
     */
    private String TASK_ORDER = new ParamEncoder("task").encodeParameterName("o");
    private String GROUP_ORDER = new ParamEncoder("group").encodeParameterName("o");
    private String TASK_SORT = new ParamEncoder("task").encodeParameterName("s");
    private String GROUP_SORT = new ParamEncoder("group").encodeParameterName("s");
    private String TASK_PAGE = new ParamEncoder("task").encodeParameterName("p");
    private String GROUP_PAGE = new ParamEncoder("group").encodeParameterName("p");

    /**
     * The default I18N keeps oMessage non-null for any getter that runs before init.
     */
    public TableDecoratorWrapper() {
        super();
        oMessage = new I18N();
    }

    /**
     * The super call must run first so getPageContext and getDecoratedObject are set for later
     * getters; the request is then cast to HttpServletRequest, which fails for a non-HTTP request.
     */
    @Override
    public void init(PageContext pageContext, Object decorated, TableModel tableModel) {
        super.init(pageContext, decorated, tableModel);
        oMessage = new I18N((HttpServletRequest) pageContext.getRequest());
    }

    /**
     * Execute link for a StrutsWfAssignment row; activity and process keys go into
     * ProcesActivity.do unencoded.
     */
    public String getLink1() throws Exception {
        StrutsWfAssignment lObject = (StrutsWfAssignment) getCurrentRowObject();
        return "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
    }

    /**
     * Returns a query fragment, not markup, for an ActivityAssignment row: activity id, process id
     * and redirect, then, when the request is an HTTP request with a query string, a question mark
     * and the current query URL-encoded as one value.
     */
    public String gethiddenLink() throws Exception {
        ActivityAssignment assignment = (ActivityAssignment) getCurrentRowObject();

        StringBuilder hiddenLink = new StringBuilder();
        hiddenLink.append("activityId=");
        hiddenLink.append(assignment.getActivityId());
        hiddenLink.append("amp;processKey=");
        hiddenLink.append(assignment.getProcessId());
        hiddenLink.append("amp;redirect=");
        hiddenLink.append(assignment.getRedirect());

        try {
            ServletRequest request = this.getPageContext().getRequest();
            if (request instanceof HttpServletRequest) {
                String queryString = ((HttpServletRequest) request).getQueryString();
                // The decorated object is the table's whole row list; its size decides whether the
                // page number is stepped back.
                int resultsCount = ((List<?>) getDecoratedObject()).size();

                if (queryString != null) {
                    // With at most one row in the list and a task-table page number above 1, the
                    // page in the query is lowered by one, so p=3 becomes p=2. Page 1, a missing
                    // page parameter or more than one row leave the query unchanged.
                    if (resultsCount <= 1) {
                        String pageNumberParam = new ParamEncoder("task").encodeParameterName("p");
                        String pageNumberStr = request.getParameter(pageNumberParam);
                        if (pageNumberStr != null) {
                            int pageNumber = Integer.parseInt(pageNumberStr);
                            if (pageNumber > 1) {
                                // replaceAll treats the name=number text as a regular expression
                                // and replaces every match in the query string.
                                queryString = queryString.replaceAll(pageNumberParam + "=" + pageNumber,
                                        (pageNumberParam + "=" + (pageNumber - 1)));
                            }
                        }
                    }
                    // Encoding the whole query turns its & and = into %26 and %3D, so it stays one
                    // value inside the fragment instead of becoming extra parameters.
                    queryString = URLEncoder.encode(queryString, "UTF-8");

                    hiddenLink.append("?" + queryString);
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a non-numeric page value in parseInt, is only logged; the
            // fragment built so far is returned without the query part.
            log.error(ex);
        }
        return hiddenLink.toString();
    }

    /**
     * Hidden getters such as this return bare name=value text with the row id, not markup.
     */
    public String gethiddenDocClassLink() throws Exception {
        DocumentClass lObject = (DocumentClass) getCurrentRowObject();
        return "docclassId=" + lObject.getId();
    }

    public String gethiddenDocumentLink() throws Exception {

        DocumentData lObject = (DocumentData) getCurrentRowObject();
        // The file id is Base64-encoded with Tools.encodeStringBase64, the same form the
        // ShowFile.do links use for fileName.
        return "fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()));
    }

    public String getHiddenSearchViewFromUserLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) getCurrentRowObject();
        return "viewId=" + lObject.getId();
    }

    public String getHiddenUseReportsLink() throws Exception {
        ReportsTable lObject = (ReportsTable) getCurrentRowObject();
        return "reportId=" + lObject.getId();
    }

    /**
     * Every report gets an HTML view link; reports whose type compares equal to REPORT_TYPE_JASPER
     * also get pdf and xls links, joined with " | ".
     */
    public String getReportLink() {
        ReportsTable lObject = (ReportsTable) getCurrentRowObject();
        StringBuilder sbLink = new StringBuilder();
        sbLink.append("<a href=\"CreateSavedReport.do?reportId=");
        sbLink.append(lObject.getId().toString());
        sbLink.append("&reportType=html\">");
        sbLink.append(oMessage.getString("Wejdz"));
        sbLink.append("</a>");
        // The null check must come first, since compareTo on a null report type would throw
        // NullPointerException.
        if (lObject.getReportType() != null && lObject.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) == 0) {
            sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
            sbLink.append(lObject.getId().toString());
            // The pdf and xls links mask the browser window on click and unmask it by a 2000 ms
            // timer, not when the download finishes.
            sbLink.append("&reportType=pdf\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
            sbLink.append("pdf");
            sbLink.append("</a>");
            sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
            sbLink.append(lObject.getId().toString());
            sbLink.append("&reportType=xls\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
            sbLink.append("xls");
            sbLink.append("</a>");
        }
        return sbLink.toString();
    }

    /**
     * Action cell for an ExtendedDocumentData row of the documents table: a show link, then edit,
     * delete, check-out and check-in/undo links chosen from the rights bits, the newest-version
     * flag and the file version state, joined with " | ".
     */
    public String getDocumentActionLink() throws Exception {

        ExtendedDocumentData lObject = (ExtendedDocumentData) getCurrentRowObject();

        // The Viewer call receives the current bLeft value, which is flipped straight afterwards
        // so the next row gets the other value.
        String sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + "); return false;\">" + oMessage.getString("Pokaz") + "</a>";
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }

        long lRight = lObject.getLDocumentRights();
        // The rights value holds two 2-bit fields: bits 0-1 for delete, bits 2-3 for modify. Each
        // field minus 1 is 0 only when the field equals 1. Example: rights 5 (binary 0101) gives
        // delete 1-1=0 and modify 4/4-1=0, so both links appear; rights 10 (binary 1010) gives
        // 2-1=1 and 8/4-1=1, so neither appears.
        long lDeleteRight = (lRight & 3) - 1L;
        long lModifyRight = ((lRight & 12) / 4) - 1L;
        FileVersions fileVersions = lObject.getFileVersions();
        // A missing FileVersions leaves state and checkout user null, which counts as not in edit
        // state and shows no check-in link.
        String state = fileVersions == null ? null : fileVersions.getState();
        String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();
        boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());
        boolean IS_NEWEST = lObject.isNewest();

        // Edit is offered only for the newest version with modify right and opens EditDocument.do
        // in a modal window rather than reloading the table.
        if (lModifyRight == 0 && IS_NEWEST) {
            sLink += " | <a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \"" + oMessage.getString("Zmiana_dokumentu") + "\",\"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId() + "\"); return false;'>" + oMessage.getString("Zmien") + "</a>";
        }
        if (lDeleteRight == 0) {
            String question = oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?";
            // Deleting an older version adds a second sentence to the confirm text; the doubled
            // backslash in the Java literal writes backslash-n into the script string, which the
            // dialog shows as a line break.
            if (!IS_NEWEST) {
                question += " \\n " + oMessage.getString("Usuniete_zostana_rowniez_nowsze_wersje_dokumentu") + ".";
            }
            // The delete request carries the page, sort and order parameters of the task or group
            // table, so the reloaded documentsTable keeps its page and ordering; each part is
            // empty when absent or non-numeric.
            ServletRequest request = this.getPageContext().getRequest();
            sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + question + "\"))"
                    + "?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId() + "&fileId=" + lObject.getLFileId() + buildPageParameter(request)+ buildSortParameter(request)+buildOrderParameter(request)
                    + "\",\tid: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
        }
        // Check-out needs modify right and a version not in edit state; clicking queues the
        // CheckOutFile.do request and then opens the file with applet=true in a new window.
        if (!STATE_EDIT && lModifyRight == 0) {
            String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&applet=true\");";
            String path = "CheckOutFile.do?fileId=" + lObject.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                    + "\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
            sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Pobierz_do_zmiany") + "</a>", onclick);
        }
        // Send-changes and undo appear only in edit state with modify right, and only for the user
        // who checked the file out, compared ignoring case. Check-in reloads the documents div,
        // while undo reloads documentsTable.
        if (lModifyRight == 0 && STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser()) == 0) {
            String path = "CheckInFile.do?documentId=" + lObject.getLDocumentId() + "&classId=" + lObject.getLDocClassId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                    + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
            String path2 = "CheckOutFileUndo.do?fileId=" + lObject.getLFileId();
            String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path2
                    + "\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
            sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Wyslij_zmiany") + "</a>", onclick);
            sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Anuluj_zmiany") + "</a>", onclick2);
        }
        return sLink;
    }

    /**
     * Action cell accepting either a DocumentData row or an ExtendedDocumentData row; every link
     * in both branches reloads the documents div and sends no paging parameters.
     */
    public String getOldDocumentActionLink() throws Exception {
        Object object = getCurrentRowObject();
        // The DocumentData branch reads no version state and offers only show, edit and delete;
        // its delete URL carries no fileId.
        if (object instanceof DocumentData) {
            DocumentData lObject = (DocumentData) getCurrentRowObject();

            String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz") + "</A>";
            if (bLeft) {
                bLeft = false;
            } else {
                bLeft = true;
            }

            long lRight = lObject.getLDocumentRights();
            // Same bit decoding as getDocumentActionLink: delete when bits 0-1 equal 1, modify
            // when bits 2-3 equal 1.
            long lDeleteRight = (lRight & 3) - 1L;
            long lModifyRight = ((lRight & 12) / 4) - 1L;

            // Edit here freezes the screen and loads EditDocument.do into the documents div
            // instead of a modal, and is not limited to the newest version.
            if (lModifyRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId() + "\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien") + "</a>";
            }
            if (lDeleteRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))"
                        + "?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId()
                        + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
            }
            return sLink;
        } else {
            // The ExtendedDocumentData branch follows getDocumentActionLink's rules for newest
            // version, check-out and check-in, with the documents div as target for every request.
            ExtendedDocumentData lObject = (ExtendedDocumentData) getCurrentRowObject();

            String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz") + "</A>";
            if (bLeft) {
                bLeft = false;
            } else {
                bLeft = true;
            }

            long lRight = lObject.getLDocumentRights();
            long lDeleteRight = (lRight & 3) - 1L;
            long lModifyRight = ((lRight & 12) / 4) - 1L;
            FileVersions fileVersions = lObject.getFileVersions();
            String state = fileVersions == null ? null : fileVersions.getState();
            String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();
            boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());
            boolean IS_NEWEST = lObject.isNewest();

            if (lModifyRight == 0 && IS_NEWEST) {
                sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId() + "\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>" + oMessage.getString("Zmien") + "</a>";
            }
            if (lDeleteRight == 0) {
                sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))"
                        + "?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId=" + lObject.getLDocumentId() + "&docClassId=" + lObject.getLDocClassId() + "&fileId=" + lObject.getLFileId()
                        + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>" + oMessage.getString("Usun") + "</a>";
            }
            if (!STATE_EDIT && lModifyRight == 0) {
                String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&applet=true\");";
                String path = "CheckOutFile.do?fileId=" + lObject.getLFileId();
                String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                        + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
                sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Pobierz_do_zmiany") + "</a>", onclick);
            }
            if (lModifyRight == 0 && STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser()) == 0) {
                String path = "CheckInFile.do?documentId=" + lObject.getLDocumentId() + "&classId=" + lObject.getLDocClassId();
                String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                        + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
                String path2 = "CheckOutFileUndo.do?fileId=" + lObject.getLFileId();
                String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path2
                        + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
                sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Wyslij_zmiany") + "</a>", onclick);
                sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Anuluj_zmiany") + "</a>", onclick2);
            }
            return sLink;
        }
    }

    /**
     * Returns an info icon opening the document information popup, followed by an
     * associated-documents link when the document class takes part in at least one class
     * association.
     */
    public String getDocumentInfoLink() throws Exception {
        Object currentRow = getCurrentRowObject();
        // An ActivityVariable row is unwrapped to its ExtendedDocumentData, so the same cell
        // serves archive lists and task document lists; any other row type fails the cast.
        ExtendedDocumentData lObject =
                currentRow instanceof ExtendedDocumentData
                        ? (ExtendedDocumentData) currentRow
                        : ((ActivityVariable) currentRow).getExtendedDocumentData();
        String url = "ShowDocumentInformation.do?fileId=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "&docClassId=" + lObject.getLDocClassId();
        String script = "showPopup('" + url + "', '" + oMessage.getString("Informacje_o_dokumencie") + "', event.pageX, event.pageY, {width: 330}); return false;";
        String sRet = "<a href=\"#\" style=\"margin-right: 5px; \" onclick=\"" + script + "\"><img src=\"pages/images/inf.gif\" /></a>";
        String sRet2 = "";
        DocumentClassAssociationService documentClassAssociationService =
                SpringContext.getBean(DocumentClassAssociationService.class);
        // Associations where the class is the parent and where it is the child are merged into one
        // list; the paging arguments 0 and Integer.MAX_VALUE request every match. addAll needs the
        // first result to be a modifiable list.
        List<DocumentClassAssociation> associations =
                documentClassAssociationService.findByProperty(
                        "parentClass.id",
                        lObject.getLDocClassId(),
                        0,
                        Integer.MAX_VALUE);
        associations.addAll(
                documentClassAssociationService.findByProperty(
                        "childClass.id",
                        lObject.getLDocClassId(),
                        0,
                        Integer.MAX_VALUE));
        // The current user's page size setting is handed to the popup script; a blank or missing
        // setting falls back to 20.
        UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
        String pageSize =
                userSettingsService.getSetting(
                        lObject.getCurrentUser(),
                        UserSettingsService.UserSetting.PAGE_SIZE);
        if (StringUtils.isBlank(pageSize)) {
            pageSize = "20";
        }
        // With no associations the cell is only the info icon and the associated-document count is
        // never queried.
        if (associations.size() > 0) {
            String script2 = "showAssociatedDocsPopup('" + lObject.getLFileId() + "','" + lObject.getLDocClassId() + "','" +
                    pageSize + "',{width: 700}); return false;";
            Integer documentsCount =
                    documentClassAssociationService.getAllAssociatedDocumentsForClass(
                            lObject.getLDocClassId(),
                            lObject.getLFileId(),
                            lObject.getCurrentUser()).size();
            // A positive count gives a clickable stack icon with the count, for example (3); zero
            // gives the same icon showing (0), made unclickable and half transparent by inline
            // style.
            if (documentsCount > 0) {
                sRet2 =
                        "<a href=\"javascript://nop/\" onclick=\""
                                + script2
                                + "\"><img src=\"style/img/fam/page_white_stack.png\" />(" +
                                documentsCount + ")</a>";
            } else {
                sRet2 = "<a style=pointer-events:none;opacity:0.5;cursor:default><img src=\"style/img/fam/page_white_stack.png\"/>(" +
                        documentsCount + ")</a>";
            }

        }

        return sRet + sRet2;
    }

    /**
     * Delete link, behind a confirmation, reloading associated-classes-table, and edit link
     * opening EditClassAssociation.do in a 900-pixel modal window.
     */
    public String getClassAssociationLink() {
        DocumentClassesAssociationTable lObject = (DocumentClassesAssociationTable) getCurrentRowObject();
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteClassAssociation.do?associationId="
                + lObject.getId() + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(),"
                + "id: \"associated-classes-table\" })):(false)'>" +
                oMessage.getString("Usun")
                + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""
                + oMessage.getString("Zmiana_indeksu")
                + "\",\"EditClassAssociation.do?classAssociationId="
                + lObject.getId()
                + "\",{width:900}); return false;'>"
                + oMessage.getString("Edytuj") + "</a>";
    }

    public String gethiddenProcessDocumentLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) getCurrentRowObject();
        // Unlike gethiddenDocumentLink, the file id here is sent as is, without Base64 encoding.
        return "fileName=" + lObject.getFileId();
    }

    public String getDocumentLink() throws Exception {

        SearchProcessVariable lObject = (SearchProcessVariable) getCurrentRowObject();
        // Show link for a SearchProcessVariable row's file, using and then flipping bLeft like the
        // other Viewer links.
        String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getFileId())) + "'," + bLeft + ")> " + oMessage.getString("Pokaz_obraz") + "</A>";
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        return sLink;
    }

    /**
     * History, abort and delete links for a process. Only delete asks for confirmation, and only
     * history carries the ShaKey value of the process key.
     */
    public String getProcessViewLink() throws Exception {

        SearchProcessVariable lObject = (SearchProcessVariable) getCurrentRowObject();

        return "<a href=\"ShowProcessHistory.do?ProcessId=" + lObject.getProcessKey() + "&key=" + key.get(lObject.getProcessKey()) + "\">" + oMessage.getString("Historia") + "</a>"
                + " | <a href=\"AbortProcess.do?ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Anuluj") + "</a>"
                + " | <a onclick=\"javascript:return confirm('"+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?')\" href=\"DeleteProcess.do?ProcessId=" + lObject.getProcessKey() + "\">" + oMessage.getString("Usun") + "</a>";
    }

    public String getTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) getCurrentRowObject();
        // Rows the user can execute get an execute link to ProcesActivity.do; others get a details
        // link to ShowDetailHistory.do with the ShaKey value of the activity key.
        if (lObject.isBCanUserExecute()) {
            return "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
        } else {
            return "<a href=\"ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey() + "&key=" + key.get(lObject.getActivityKey()) + "\">" + oMessage.getString("Szczegoly") + "</a>";
        }
    }

    /**
     * Same choice between execute and details as getTaskLink, for SearchProcessVariable rows.
     */
    public String getTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) getCurrentRowObject();

        if (lObject.isBCanUserExecute()) {
            return "<a href=\"ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey() + "\">" + oMessage.getString("Wykonaj") + "</a>";
        } else {
            return "<a href=\"ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey() + "&key=" + key.get(lObject.getActivityKey()) + "\">" + oMessage.getString("Szczegoly") + "</a>";
        }
    }

    /**
     * Returns only the URL that getTaskVariableLink would wrap in an anchor.
     */
    public String getHiddenTaskVariableLink() throws Exception {
        SearchProcessVariable lObject = (SearchProcessVariable) getCurrentRowObject();

        if (lObject.isBCanUserExecute()) {
            return "ProcesActivity.do?activityId=" + lObject.getActivityKey() + "&processKey=" + lObject.getProcessKey();
        } else {
            return "ShowDetailHistory.do?histActivityId=" + lObject.getActivityKey() + "&ProcessId=" + lObject.getProcessKey() + "&key=" + key.get(lObject.getActivityKey());
        }
    }

    /**
     * Query fragment for a HistoryVariable row, carrying the ShaKey value of the activity key next
     * to the activity and process ids.
     */
    public String getHiddenTaskLink() throws Exception {
        HistoryVariable lObject = (HistoryVariable) getCurrentRowObject();
        return "histActivityId=" + lObject.getActivityKey() + "amp;ProcessId=" + lObject.getProcessKey() + "amp;key=" + key.get(lObject.getActivityKey());
    }

    /**
     * Refresh, header-only refresh with actionType=packageHeader and confirmed delete for a
     * package; all three reload tabContent1.
     */
    public String getPackageLink() throws Exception {
        PackageInfo lObject = (PackageInfo) getCurrentRowObject();
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId="
                + lObject.getId() + "\",\tid: \"tabContent1\" }); return false;'>" + oMessage.getString("Odswiez") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId="
                + lObject.getId() + "&actionType=packageHeader\",  id: \"tabContent1\" }); return false;'>" + oMessage.getString("Odswiez_naglowek") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePackage.do?pkgId=" + lObject.getId()
                + "\",\tid: \"tabContent1\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    /**
     * User and group names are URL-encoded in UTF-8 before going into the
     * confirmDeleteGroupFromUser call, so a space becomes + and other special characters %XX.
     */
    public String getUserGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) getCurrentRowObject();
        String userName = URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
        String groupName = URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
        return "<a href=\"javascript://nop/\" onclick='javascript:return confirmDeleteGroupFromUser(\"" + userName
                + "\", \"" + groupName + "\", \"DeleteGroupFromUser.do\", \"usergroups\")' >" + oMessage.getString("Usun_grupe") + "</a>";
    }

    /**
     * Active users get a change link and, unless Deactivation.isEmptyTaskUserNameOrAdmin returns
     * true for the name, a deactivate link. Inactive users get activate, edit and delete links.
     */
    public String getUserLink() throws Exception {
        UserInfo lObject = (UserInfo) getCurrentRowObject();
        if (lObject.getActive()) {
            // The name is XML-escaped into the data-username attribute and passed through
            // escapeForJsAttribute into the script, where encodeURIComponent builds the
            // EditUser.do parameter in the browser.
            String returnLink = "<a class=\"user-change\" data-username=\"" + StringEscapeUtils.escapeXml(lObject.getM_sUserName()) + "\""
                    + "  href=\"javascript://nop/\""
                    + " onclick='FreezeScreen(); "
                    + "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditUser.do?userId=\"+encodeURIComponent(\""
                    + escapeForJsAttribute(lObject.getM_sUserName())
                    + "\"), postFunction: function(){ "
                    + "CloseFreezeScreen(); disableOrEnablePasswordsDependOnDomains(); }, id: \"tabContent\""
                    + " }); return false;'>"
                    + oMessage.getString("Zmien") + "</a>";
            if (!Deactivation.isEmptyTaskUserNameOrAdmin(lObject.getM_sUserName())) {
                returnLink += " |<a href=\"javascript://nop/\""
                        + " onclick='FreezeScreen(); initDeactivatePanel(encodeURIComponent(\""
                        + escapeForJsAttribute(lObject.getM_sUserName())
                        + "\"), false)' >"
                        + oMessage.getString("Dezaktywuj")
                        + "</a>";
            }
            return returnLink;
        } else {
            // For an inactive user the edit link reuses initDeactivatePanel with true as second
            // argument, while the deactivate link of an active user passes false.
            return "<a href=\"javascript://nop/\" onclick='FreezeScreen(); initActivationPanel(encodeURIComponent(\""
                    + escapeForJsAttribute(lObject.getM_sUserName()) + "\"))'>" + oMessage.getString("Aktywuj") + "</a> | "
                    + "<a href=\"javascript://nop/\" onclick='FreezeScreen(); initDeactivatePanel(encodeURIComponent(\"" + escapeForJsAttribute(lObject.getM_sUserName())
                    + "\"), true)' >" + oMessage.getString("Edytuj")
                    + "</a> | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("potwierdzenie_usuniecia_uzytkownika")
                    + "\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUser.do?userId=\"+encodeURIComponent(\"" + escapeForJsAttribute(lObject.getM_sUserName())
                    + "\"), preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"users\" })):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        }
    }

    /**
     * Spaces in the user name become %20 before JavaScript escaping, so DeleteMap.do receives them
     * encoded; package, process definition and participant ids go in raw.
     */
    public String getMapLink() throws Exception {
        MapInfo lObject = (MapInfo) getCurrentRowObject();
        log.debug("Ok1");
        String sUserName = lObject.getM_sUserName();
        sUserName = sUserName.replaceAll("[ ]", "%20");
        log.debug("sUserName:" + sUserName);
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteMap.do?pkgId=" + lObject.getM_sPkgId()
                + "&procDefId=" + lObject.getM_sProcDefId()
                + "&partId=" + lObject.getM_sParticipantId()
                + "&userId=" + escapeForJsAttribute(sUserName)
                + "\",\tid: \"tabContent1\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getProcessInfoLink() throws Exception {
        SearchProcessVariable searchProcessVar = (SearchProcessVariable) getCurrentRowObject();
        searchProcessVar.getProcessName();

        // Each value is HTML-escaped inside the tooltip table, then the whole table is escaped by
        // escapeForJsAttribute for the Tip call in onmouseover. A null start or finish time shows
        // as the text null through String.valueOf.
        String sToolTipText =
                "<table>"
                        + "<TR><TD>" + oMessage.getString("Nazwa_procesu") + ":</TD><TD>" + StringEscapeUtils.escapeHtml(searchProcessVar.getProcessName()) + "</TD></TR>"
                        + "<TR><TD>" + oMessage.getString("Opis_procesu") + ":</TD><TD>" + StringEscapeUtils.escapeHtml(searchProcessVar.getProcessDescription()) + "</TD></TR>"
                        + "<TR><TD>" + oMessage.getString("Inicjator") + ":</TD><TD>" + StringEscapeUtils.escapeHtml(searchProcessVar.getProcessInitiator()) + "</TD></TR>"
                        + "<TR><TD>" + oMessage.getString("Data_rozpoczecia") + ":</TD><TD>" + StringEscapeUtils.escapeHtml(String.valueOf(searchProcessVar.getProcessStartTime())) + "</TD></TR>"
                        + "<TR><TD>" + oMessage.getString("Data_zakonczenia") + ":</TD><TD>" + StringEscapeUtils.escapeHtml(String.valueOf(searchProcessVar.getProcessFinishTime())) + "</TD></TR>"
                        + "</TABLE>";

        return "<a href=\"#\" onmouseover=\"Tip('" + escapeForJsAttribute(sToolTipText) + "',CLOSEBTN, true,CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'], STICKY, true,"
                + "TITLE, '" + oMessage.getString("Informacje_o_procesie") + "')\"><img src=\"pages/images/inf.gif\" /></a>";
    }

    /**
     * Navigates to the detailed rights page with module, submodule and element id as raw query
     * values.
     */
    public String getRightsActionLink() throws Exception {
        MainRightsTable lObject = (MainRightsTable) getCurrentRowObject();
        return "<a href=\"ShowDetailRights.do?moduleName=" + lObject.getM_sModuleName() + "&subModuleName=" + lObject.getM_sSubModuleName() + "&elementId=" + lObject.getM_sElementId() + "\">" + oMessage.getString("Pokaz_uprawnienia") + "</a>";
    }

    public String getEditActivityLink() throws Exception {
        ActivityVariable lObject = (ActivityVariable) getCurrentRowObject();
        // The ActivityVariable's variable name is sent as activityId, together with its process
        // id, and the form loads into tabContent1.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditActivity.do?activityId=" + lObject.getM_sVariableName()
                + "&procTypeId=" + lObject.getSProcessId()
                + "\",\tid: \"tabContent1\" }); return false;'>" + oMessage.getString("Edytuj") + "</a>";
    }

    public String getTaskSettings() throws Exception {
        ActivityVariable lObject = (ActivityVariable) getCurrentRowObject();
        String taskName = lObject.getM_sVariableName();
        String processId = lObject.getSProcessId();
        // The same label serves as modal title and link text; task name and process id are sent
        // unencoded.
        return "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \"" + oMessage.getString("Ustawienia")
                + "\",\"TaskSettings.do?procTypeId=" + processId + "&taskName=" + taskName + "\"); return false;'>"
                + oMessage.getString("Ustawienia") + "</a>";
    }

    public String getDetailRightsActionLink() throws Exception {

        // Always an empty cell, whatever the row.
        return "";
    }

    public String getDelegationLink() throws Exception {
        SubstitutionDto delegation = (SubstitutionDto) getCurrentRowObject();
        // Only deletable substitutions get a delete link, labelled through MessageHelper rather
        // than oMessage; others get an empty cell.
        if (delegation.isDeletable()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
                    + MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDelegation.do?delegationId=" + delegation.getId()
                    + "\",  id: \"userDelegation\" })):(false)'>" + MessageHelper.getMessage("Usun") + "</a>";
        } else {
            return "";
        }
    }

    public String getDeviceLink() throws Exception {
        Device lObject = (Device) getCurrentRowObject();
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDevice.do?deviceId=" + lObject.getId()
                + "\",\tid: \"devices\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getDirectoryLink() throws Exception {
        Directory lObject = (Directory) getCurrentRowObject();
        // The directory name is XML-escaped into the data-dirname attribute; the delete request
        // itself sends only the id.
        return "<a data-dirname=\"" + StringEscapeUtils.escapeXml(lObject.getDirectoryName()) + "\" href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDirectory.do?directoryId=" + lObject.getId()
                + "\",\tid: \"directories\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getDocClassLink() throws Exception {
        DocumentClass lObject = (DocumentClass) getCurrentRowObject();
        // Delete, edit and move-up links for a document class; move-up is shown as ^ and reloads
        // docclasses, while edit loads into tabContent1.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocClass.do?docClassId=" + lObject.getId()
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"docclasses\" })):(false)'>" + oMessage.getString("Usun") + "</a>"
                + " | <a class=\"edit-class\" href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocClass.do?docClassId=" + lObject.getId()
                + "\",\tpostFunction: CloseFreezeScreen(), id: \"tabContent1\" }); return false;'>" + oMessage.getString("Edytuj") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpDocClass.do?docClassId=" + lObject.getId()
                + "\",\tpostFunction: CloseFreezeScreen(), id: \"docclasses\" }); return false;'>^</a>";
    }

    public String getIndexLink() throws Exception {
        IndexTable lObject = (IndexTable) getCurrentRowObject();

        // Each of the delete, edit and move-up links carries both the index id and its document
        // class id; edit opens a 900-pixel modal window.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteIndex.do?indexId=" + lObject.getId() + "&docclassId=" + lObject.getDocclassId()
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen()," + "id: \"indecies-table\" })):(false)'>"
                + oMessage.getString("Usun") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""
                + oMessage.getString("Zmiana_indeksu")
                + "\",\"EditIndex.do?indexId=" + lObject.getId() + "&docclassId=" + lObject.getDocclassId()
                + "\",{width:900}); return false;'>"
                + oMessage.getString("Edytuj") + "</a> | "
                + " <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpIndex.do?indexId=" + lObject.getId() + "&docclassId=" + lObject.getDocclassId()
                + "\", postFunction: CloseFreezeScreen(), id: \"indecies-table\" }); return false;'>^</a>";
    }

    public String getActionLink() throws Exception {
        ActionTable lObject = (ActionTable) getCurrentRowObject();
        // Delete reloads the actions div after confirmation; change opens EditAction.do in a modal
        // with the same two ids.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteAction.do?actionId=" + lObject.getId() + "&docclassId=" + lObject.getDocclassId()
                + "\",\tid: \"actions\" })):(false)'>" + oMessage.getString("Usun") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \"" + oMessage.getString("Zmiana_akcji") + "\",\"EditAction.do?actionId=" + lObject.getId() + "&docclassId=" + lObject.getDocclassId()
                + "\"); return false;'>" + oMessage.getString("Zmien") + "</a>";
    }

    public String getLinkLink() throws Exception {
        LinkTable lObject = (LinkTable) getCurrentRowObject();
        // Delete reloads links; edit loads EditLink.do into tabContent1.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLink.do?linkId=" + lObject.getId()
                + "\",\tid: \"links\" })):(false)'>" + oMessage.getString("Usun") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditLink.do?linkId=" + lObject.getId()
                + "\",\tid: \"tabContent1\" }); return false;'>" + oMessage.getString("Edytuj") + "</a>";
    }

    public String getIndexLinksLink() throws Exception {
        LinkIndexTable lObject = (LinkIndexTable) getCurrentRowObject();

        // Delete and edit reload indecies without freezing the screen; move-up freezes it first
        // and closes with CloseFreezeScreen1.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkIndex.do?indexId=" + lObject.getId()
                + "&linkId=" + lObject.getLinkId() + "\",\tid: \"indecies\" })):(false)'>" + oMessage.getString("Usun") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditLinkIndex.do?indexId=" + lObject.getId()
                + "\",\tid: \"indecies\" }); return false;'>" + oMessage.getString("Edytuj") + "</a> | "
                + " <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpLinkIndex.do?indexId=" + lObject.getId()
                + "&linkId=" + lObject.getLinkId()
                + "\", postFunction: CloseFreezeScreen1(), id: \"indecies\" }); return false;'>^</a>";
    }

    public String getLinkConnectionLink() throws Exception {
        LinkConnectionTable lObject = (LinkConnectionTable) getCurrentRowObject();
        // Sends the connection id and its link id so the connections list reloads for that link.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkConnection.do?connectionId=" + lObject.getId()
                + "&linkId=" + lObject.getLinkId() + "\",\tid: \"connections\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String gethiddenArchiveLinkLink() throws Exception {
        LinkTable lObject = (LinkTable) getCurrentRowObject();
        return "linkId=" + lObject.getId();
    }

    public String getEditProcessLink() throws Exception {
        ProcesType lObject = (ProcesType) getCurrentRowObject();
        // Process type id and package id are joined into one parameter string shared by the
        // EditProcess.do request.
        String params = "procTypeId=" + lObject.getSProcTypeId() + "&processPackageId=" + lObject.getSPackageId();
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditProcess.do?" + params
                + "\",\tid: \"tabContent1\" }); return false;'>" + oMessage.getString("Edytuj") + "</a>";
    }

    public String getEmailNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) getCurrentRowObject();
        // Process-level notification delete; the process type name is sent as procTypeId.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId=" + lObject.getId()
                + "&procTypeId=" + lObject.getSProcessTypeName()
                + "\",\tid: \"processEmailNotifications\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getEmailTaskNotificationLink() throws Exception {
        EmailNotificationTable lObject = (EmailNotificationTable) getCurrentRowObject();
        // Task-level variant that adds the task name as activityId to the same
        // DeleteEmailNotification.do request and reloads processEmailNotifications.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId=" + lObject.getId()
                + "&procTypeId=" + lObject.getSProcessTypeName()
                + "&activityId=" + lObject.getSTaskName()
                + "\", id: \"processEmailNotifications\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getDocumentTemplateLink() throws Exception {
        DocumentTemplateTable lObject = (DocumentTemplateTable) getCurrentRowObject();
        // Delete sends the template id and its process id, reloading documenttemplates.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentTemplate.do?docTemplateId=" + lObject.getId()
                + "&processId=" + lObject.getProcessId()
                + "\",\tid: \"documenttemplates\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    /**
     * Action cell for a document attached to a task (ActivityVariable row): show link, a detach
     * link when owner and performer match, then check-out or check-in/undo links chosen from the
     * version state alone, without rights bits.
     */
    public String getShowDocumentLink() throws Exception {
        HttpServletRequest request = (HttpServletRequest) this.getPageContext().getRequest();
        // Two request attributes steer detaching: a Boolean flag and a comma-separated list of
        // file ids. A null or empty list stays an empty list; items are not trimmed, so the list
        // "12, 15" holds " 15" and does not match 15.
        Boolean refresh = (Boolean) request.getAttribute("bRewriteIdxFromDocToProcess");
        String rewriteIdxDocIds = (String) request.getAttribute("rewriteIdxDocIds");
        List<String> rewriteIdxDocIdsList = new ArrayList<String>();
        if (!Tools.isNullOrEmpty(rewriteIdxDocIds)) {
            rewriteIdxDocIdsList = Arrays.asList(rewriteIdxDocIds.split(","));
        }

        ActivityVariable lObject = (ActivityVariable) getCurrentRowObject();
        String newestFileId = Long.toString(lObject.getExtendedDocumentData().getLFileId());
        String encodedFileId = Tools.encodeStringBase64(newestFileId);
        // ShowFile.do receives the process id next to the Base64 file id.
        String sRet = "<a href=\"javascript:Viewer('ShowFile.do?fileName=" + encodedFileId + "&processId=" + lObject.getSProcessId() + "'," + bLeft + ")\">" + oMessage.getString("Pokaz_dokument") + "</a>";
        // Detach appears only when owner and performer are both set and equal by compareTo, which
        // is case-sensitive.
        if (lObject.m_sOwner != null && lObject.getSPerformer() != null) {
            if (lObject.m_sOwner.compareTo(lObject.getSPerformer()) == 0) {
                sRet += " | <a href=\"javascript://nop/\" onclick='javascript:deletedDocumentId=" + newestFileId + "; ";
                // When the flag is true and this file id is in the list, confirming sends
                // DeleteDocumentFromProcess.do, covers the page with an Ext load mask and after
                // 2000 ms reloads ProcesActivity.do for the task under the context path. Example:
                // list 12,15 with file id 15 takes this branch; file id 14 takes the plain confirm
                // branch.
                if (refresh != null && refresh && rewriteIdxDocIdsList.contains(newestFileId)) {
                    sRet += "var answer = confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_odlaczyc") + "?\"); "
                            + "if(answer) { "
                            + "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentFromProcess.do?fileId=" + lObject.getIID()
                            + "&processId=" + lObject.getSProcessId() + "&activityId=" + lObject.getSActivityId() + "\", preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" });"
                            + "var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );"
                            + "maskDiv.setStyle( {\"position\":\"fixed\",\"left\": 0,\"top\": 0,\"width\": \"100%\",\"height\":\"100%\",\"z-index\": 20000} );"
                            + "var mask = new Ext.LoadMask( maskDiv, { msg: \"" + oMessage.getString("Trwa_synchronizacja") + "\"} );"
                            + "mask.show(); "
                            + "window.setTimeout(function(){window.location=\"" + request.getContextPath()
                            + "/ProcesActivity.do?activityId=" + lObject.getSActivityId() + "&processKey=" + lObject.getSProcessId() + "\";}, 2000);"
                            + "}'>";
                } else {
                    sRet += "return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_odlaczyc") + "?\"))"
                            + "?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentFromProcess.do?fileId=" + lObject.getIID() + "&processId=" + lObject.getSProcessId() + "&activityId=" + lObject.getSActivityId()
                            + "\", preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" })):(false)'>";
                }
                sRet += oMessage.getString("Odlacz") + "</a>";
            }
        }
        ExtendedDocumentData document = lObject.getExtendedDocumentData();
        FileVersions fileVersions = document.getFileVersions();
        String state = fileVersions == null ? null : fileVersions.getState();
        String checkout_user = fileVersions == null ? null : fileVersions.getCheckout_user();
        boolean STATE_EDIT = state != null && state.equals(FileVersions.State.STATE_EDIT.toString());

        // Check-out is offered whenever the document is not in edit state; forward=showDocuments
        // with process and activity ids returns the response to the task's document list.
        if (!STATE_EDIT) {
            String newWindow = "window.open(\"ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(document.getLFileId())) + "&applet=true\");";
            String path = "CheckOutFile.do?forward=showDocuments&processId=" + document.getSProcessId() + "&activityId=" + document.getSActivityId() + "&fileId=" + document.getLFileId();
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                    + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
            sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Pobierz_do_zmiany") + "</a>", onclick);
        }
        // Check-in uses forward=task and targets tabContentClose, while undo returns to the
        // documents div; both need the checkout user to equal the current user ignoring case.
        if (STATE_EDIT && checkout_user != null && checkout_user.compareToIgnoreCase(document.getCurrentUser()) == 0) {
            String path = "CheckInFile.do?documentId=" + document.getLDocumentId() + "&classId=" + document.getLDocClassId() + "&forward=task";
            String onclick = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path
                    + "\",  id: \"tabContentClose\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });";
            String path2 = "CheckOutFileUndo.do?forward=showDocuments&processId=" + document.getSProcessId() + "&activityId=" + document.getSActivityId() + "&fileId=" + document.getLFileId();
            String onclick2 = "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"" + path2
                    + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
            sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Wyslij_zmiany") + "</a>", onclick);
            sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>" + oMessage.getString("Anuluj_zmiany") + "</a>", onclick2);
        }
        // bLeft flips only after the whole cell is built, so this row's Viewer call used the value
        // left by the previous row.
        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }
        return sRet;
    }

    public String getDocumentForTaskLink() throws Exception {
        HttpServletRequest request = (HttpServletRequest) this.getPageContext().getRequest();
        DocumentData lObject = (DocumentData) getCurrentRowObject();
        Boolean refresh = true;
        // Attach sends AddDocumentToProcess.do with file, class, process and activity ids of the
        // DocumentData row and reloads the documents div.
        String sLink = "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName=" + Tools.encodeStringBase64(String.valueOf(lObject.getLFileId())) + "'," + bLeft + "); return false;\"> " + oMessage.getString("Pokaz_obraz") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddDocumentToProcess.do?fileId=" + lObject.getLFileId() + "&docclassId=" + lObject.getLDocClassId() + "&processId=" + lObject.getSProcessId() + "&activityId=" + lObject.getSActivityId() + "\", "
                + "  id: \"documents\" }); ";
        if (refresh != null && refresh) {

            // After queuing the request, a fixed full-page Ext mask is shown and after 2000 ms the
            // browser goes to ProcesActivity.do for the task. The base is the current protocol,
            // host and path cut at the last slash unless that index is 0 or -1; a location ending
            // /app/Search.do becomes .../app before /ProcesActivity.do is appended.
            sLink += "var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );"
                    + "maskDiv.setStyle( {\"position\":\"fixed\",\"left\": 0,\"top\": 0,\"width\": \"100%\",\"height\":\"100%\",\"z-index\": 20000} );"
                    + "var mask = new Ext.LoadMask( maskDiv, { msg: \"" + oMessage.getString("Trwa_synchronizacja") + "\"} );"
                    + "mask.show(); "
                    + "window.setTimeout(function(){"
                    + "var url = [ document.location.protocol, \"//\", document.location.host, document.location.pathname ].join( \"\" );"
                    + "var lastSymbol = url.lastIndexOf( \"/\" );"
                    + "if ( lastSymbol != 0 && lastSymbol != -1 ) {url = url.substring( 0, lastSymbol );"
                    + "}"
                    + "document.location.href=url+\"/ProcesActivity.do?activityId="
                    + lObject.getSActivityId() + "&processKey=" + lObject.getSProcessId() + "\";"
                    + "}, 2000);'>" + oMessage.getString("Dolacz") + "</a>";
        } else {
            sLink += "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SearchDocClasses.do?docclassId="
                    + lObject.getLDocClassId() + "&processId=" + lObject.getSProcessId() + "&activityId="
                    + lObject.getSActivityId() + "&source=task\""
                    + " , id: \"searchedDocuments\" }); "
                    + "  return false;'>" + oMessage.getString("Dolacz") + "</a>";
        }

        if (bLeft) {
            bLeft = false;
        } else {
            bLeft = true;
        }

        return sLink;
    }

    /**
     * Cell for one user's or group's protection on a document class. Four CheckRight calls test
     * read, modify, delete and release on System.Archive.DocClasses, passing the isGroup flag and
     * its negation. When every result is nonzero the cell offers delete and change; otherwise
     * conditional protections, if any, give a change link with conditionalEditOnly=true; else the
     * Administracja and Uprawnienia labels joined by an arrow are shown as text.
     */
    public String getDocClassProtectionLink() throws Exception {
        DocClassProtection lObject = (DocClassProtection) getCurrentRowObject();
        String groupUserName = lObject.getUserName();
        // The URL-encoded name feeds the delete parameters and the edit URL, while CheckRight and
        // the protection lookup receive the raw name.
        groupUserName = URLEncoder.encode(groupUserName, "UTF-8");
        int nReadRight = Authorization.CheckRight("System.Archive.DocClasses.read", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight("System.Archive.DocClasses.modify", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight("System.Archive.DocClasses.delete", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nReleaseRight = Authorization.CheckRight("System.Archive.DocClasses.release", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        new DBManagement();
        // Conditional protections are fetched for the raw name and class id before the rights
        // test, even when the first branch returns.
        List<DocumentProtection> conditionRights =
                CoreServiceFactory.getDocumentProtectionService()
                        .getDocumentProtectionForUser(lObject.getUserName(),
                                Boolean.valueOf(lObject.getIsGroupVar()),
                                Long.valueOf(lObject.getDocclassId()));
        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("userName", groupUserName);
        parametersMap.put("isGroup", lObject.getIsGroupVar());
        parametersMap.put("docclassId", lObject.getDocclassId());
        if (nReadRight != 0 && nModifyRight != 0 && nDeleteRight != 0 && nDeleteRight != 0 && nReleaseRight != 0) {
            // generateAjaxActionLink turns DeleteDocClassProtectionAction into
            // DeleteDocClassProtection.do, sending userName, isGroup and docclassId in map
            // iteration order.
            return generateAjaxActionLink(DeleteDocClassProtectionAction.class,
                    parametersMap,
                    "protections-table",
                    oMessage.getString("Usun"),
                    oMessage.getString("Czy_na_pewno_chcesz_usunac"))
                    + " | <a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"
                    + oMessage.getString("Zmiana_uprawnienia") +
                    "', 'EditDocClassProtection.do?docclassId=" + lObject.getDocclassId()
                    + "&userName=" + groupUserName + "&isGroup="
                    + lObject.getIsGroupVar() + "', {width: 700}); return false;\">"
                    + oMessage.getString("Zmien") + "</a>";
        }
        if (false == conditionRights.isEmpty()) {
            return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"
                    + oMessage.getString("Zmiana_uprawnienia") +
                    "', 'EditDocClassProtection.do?docclassId=" + lObject.getDocclassId()
                    + "&userName=" + groupUserName + "&isGroup="
                    + lObject.getIsGroupVar() + "&conditionalEditOnly=true', {width: 700}); return false;\">"
                    + oMessage.getString("Zmien") + "</a>";
        }
        return oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
    }

    /**
     * Same rule with three rights on System.Archive.Links; only a delete link is offered, and the
     * name goes through Tools.encodeJavaUTF8String instead of URLEncoder.
     */
    public String getLinkProtectionLink() throws Exception {
        LinkProtection lObject = (LinkProtection) getCurrentRowObject();
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        int nReadRight = Authorization.CheckRight("System.Archive.Links.read", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nModifyRight = Authorization.CheckRight("System.Archive.Links.modify", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        int nDeleteRight = Authorization.CheckRight("System.Archive.Links.delete", lObject.getUserName(), Boolean.parseBoolean(lObject.getIsGroupVar()), !Boolean.parseBoolean(lObject.getIsGroupVar()));
        if (nReadRight != 0 && nModifyRight != 0 && nDeleteRight != 0 && nDeleteRight != 0) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkProtection.do?userId=" + groupUserName
                    + "&isGroup=" + lObject.getIsGroupVar() + "&linkId=" + lObject.getLinkId()
                    + "\", id: \"protections\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
        }
        return oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
    }

    public String getProcessProtectionLink() throws Exception {
        ProcessProtection lObject = (ProcessProtection) getCurrentRowObject();
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        // Non-global process protections get a delete link; global ones show the Administracja and
        // Uprawnienia labels as text.
        if (!lObject.isGlobal()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcessProtection.do?userId=" + groupUserName
                    + "&isGroup=" + lObject.getIsGroupVar() + "&procTypeId=" + lObject.getProcTypeId()
                    + "\",\tid: \"protections\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
        }
        return oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
    }

    public String getSystemProtectionLink() throws Exception {
        SystemProtection lObject = (SystemProtection) getCurrentRowObject();
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        // Deletable system protections get a delete link sending the module name as moduleId;
        // others get an empty cell.
        if (lObject.getDeletable()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteSystemProtection.do?userId=" + groupUserName
                    + "&isGroup=" + lObject.getIsGroupVar() + "&moduleId=" + lObject.getModuleName()
                    + "\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"protections\" })):(false)'>"
                    + oMessage.getString("Usun") + "</a>";
        } else {
            return "";
        }
    }

    public String getFlatSystemProtectionLink() throws Exception {
        SystemProtectionFlat lObject = (SystemProtectionFlat) getCurrentRowObject();
        String groupUserName = lObject.getUserName();
        groupUserName = Tools.encodeJavaUTF8String(groupUserName);
        // The encoded name is quoted, but isGroup is written unquoted, so the script receives it
        // as a bare literal.
        return "<a href=\"javascript://nop/\" onclick='onFlatRightDeleteBtnClick(\"" + groupUserName + "\","
                + lObject.getIsGroupVar() + ")'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getShortUserLink() throws Exception {
        UserInfo lObject = (UserInfo) getCurrentRowObject();

        String sUserName = lObject.getM_sUserName();
        // Spaces become %20 before escaping; the chosen user fills the userName field as type user
        // and the popup closes.
        sUserName = sUserName.replaceAll("[ ]", "%20");
        return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"user\",\"" + escapeForJsAttribute(sUserName) + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getShortTaskUserLink() throws Exception {
        UserInfo lObject = (UserInfo) getCurrentRowObject();
        String sDest = lObject.getM_sSpecialValue();
        String sUserName = lObject.getM_sUserName();
        // The destination field comes from the row's special value, XML-escaped, instead of the
        // fixed userName used by getShortUserLink.
        return "<a href=\"javascript://nop/\" onclick='SetUser(\"" + StringEscapeUtils.escapeXml(sDest) + "\",\"user\",\"" + escapeForJsAttribute(sUserName) + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getShortTaskGroupUserLink() throws Exception {
        UserInfo lObject = (UserInfo) getCurrentRowObject();
        String groupName = lObject.getM_sSpecialValue();
        groupName = Tools.encodeJavaUTF8String(groupName);
        String sUserName = lObject.getM_sUserName();
        sUserName = Tools.encodeJavaUTF8String(sUserName);

        // Both names go through Tools.encodeJavaUTF8String; clicking adds the user to the group
        // and reloads groupusers.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUserToGroup.do?groupId=" + groupName + "&userId=" + sUserName + "\", id: \"groupusers\" }); return false;'>" + oMessage.getString("Dolacz") + "</a>";
    }

    /**
     * Generuje link importujący użytkowników grupy źródłowej do grupy docelowej.
     */
    public String getShortTaskGroupLink() throws Exception {
        // The row's own group is the source and its special value the destination passed as
        // groupId.
        GroupInfo groupInfo = (GroupInfo) getCurrentRowObject();
        String groupName = groupInfo.getM_sGroupName();
        groupName = Tools.encodeJavaUTF8String(groupName);
        String destinationGroupName = groupInfo.getM_sSpecialValue();
        destinationGroupName = Tools.encodeJavaUTF8String(destinationGroupName);

        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({"
                + "href: \"AddUsersFromGroupToGroup.do?sourceGroupName=" + groupName
                + "&groupId=" + destinationGroupName + "\", id: \"groupusers\" "
                + "}); return false;'>"
                + oMessage.getString("Importuj") + "</a>";
    }

    public String getShortGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) getCurrentRowObject();

        String sUserName = lObject.getM_sGroupName();
        // Picks the group into the userName field with type group and closes the popup.
        return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"group\",\"" + escapeForJsAttribute(sUserName) + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getShortGroupsLink() throws Exception {
        GroupInfo lObject = (GroupInfo) getCurrentRowObject();

        String sGroupName = lObject.getM_sGroupName();
        // The userType request attribute picks the target field: ldapUserGroupName when it equals
        // that text, otherwise userGroupName; a missing attribute takes the second branch.
        String sUserType = (String) this.getPageContext().getRequest().getAttribute("userType");
        if (sUserType != null && sUserType.compareTo("ldapUserGroupName") == 0) {
            return "<a href=\"javascript://nop/\" onclick='SetUser(\"ldapUserGroupName\",\"\",\"" + escapeForJsAttribute(sGroupName) + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        } else {
            return "<a href=\"javascript://nop/\" onclick='SetUser(\"userGroupName\",\"\",\"" + escapeForJsAttribute(sGroupName) + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
        }
    }

    public String getShortGroupUsersLink() throws Exception {
        UserInfo lObject = (UserInfo) getCurrentRowObject();
        String groupName = lObject.getM_sSpecialValue();
        groupName = Tools.encodeJavaUTF8String(groupName);

        String sUserName = lObject.getM_sUserName();
        sUserName = Tools.encodeJavaUTF8String(sUserName);

        // Sends the same AddUserToGroup.do request as getShortTaskGroupUserLink, built from the
        // row's special value and user name.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUserToGroup.do?groupId=" + groupName + "&userId=" + sUserName + "\",\tid: \"groupusers\" }); return false;'>" + oMessage.getString("Dolacz") + "</a>";
    }

    public String getShortAddGroupLink() throws Exception {
        GroupInfo lObject = (GroupInfo) getCurrentRowObject();

        // The group name is URL-encoded and then passed through Tools.encodeJavaUTF8String; that
        // one value fills both data-groupname and groupId, while the user name is only
        // URL-encoded.
        String groupName = URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
        groupName = Tools.encodeJavaUTF8String(groupName);

        String userName = URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");

        return "<a class=\"join-group\" data-groupname=\"" + groupName + "\" href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddGroupToUser.do?groupId=" + groupName + "&userId=" + userName + "\",  id: \"usergroups\" }); return false;'>" + oMessage.getString("Dolacz") + "</a>";
    }

    public String getShowCommentLink() throws Exception {
        CommentsTable lObject = (CommentsTable) getCurrentRowObject();
        // Users allowed to delete get a confirmed deleteComment call with the comment id; others
        // see the same label as plain text.
        if (lObject.isBCanDelete()) {
            return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                    + "(deleteComment(" + lObject.getId() + ")):(false)'>" + oMessage.getString("Usun") + "</a>";
        }
        return oMessage.getString("Usun");
    }

    public String getShortUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) getCurrentRowObject();
        // Both links are plain navigations with the view id, one applying the view's variables and
        // one searching with it.
        return "<a href=\"UseUserSearchViewVariables.do?viewId=" + lObject.getId() + "\">" + oMessage.getString("Uzyj") + "</a>"
                + " | <a href=\"SearchViewFromUserView.do?viewId=" + lObject.getId() + "\">" + oMessage.getString("Wyszukaj") + "</a>";
    }

    public String getShortReportLink() throws Exception {
        ReportsTable lObject = (ReportsTable) getCurrentRowObject();
        // Display loads UseReportVariables.do into addreports through Ajax; create navigates to
        // CreateSavedReport.do.
        return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UseReportVariables.do?reportId=" + lObject.getId() + "\",\tid: \"addreports\" }); return false;'>" + oMessage.getString("Wyswietl") + "</a>"
                + " |<a href=\"CreateSavedReport.do?reportId=" + lObject.getId() + "\">" + oMessage.getString("Utworz_raport") + "</a>";

    }

    public String getUserViewsLink() throws Exception {
        UserSearchViewTable lObject = (UserSearchViewTable) getCurrentRowObject();

        String sLink = "";
        // Configuration reloads userViews and calls InitPageControls after 2500 ms by timer, not
        // when the request completes.
        sLink = "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ProtectionUserViews.do?viewId=" + lObject.getId()
                + "\",\tpostFunction: FreezeScreenAndClose(), id: \"userViews\" }); setTimeout(\"InitPageControls()\",2500); return false;'>" + oMessage.getString("Konfiguracja") + "</a> | ";
        sLink += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViews.do?viewId=" + lObject.getId()
                + "\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"userViews\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
        return sLink;
    }

    public String getReportsLink() throws Exception {
        ReportsTable lObject = (ReportsTable) getCurrentRowObject();
        String reportid = lObject.getId().toString();
        String sLink = "";
        // Display, edit, share and confirmed delete for a report; edit and share reload reports
        // and call InitPageControls after 2500 ms.
        sLink += "<a href=\"CreateSavedReport.do?reportId=" + lObject.getId() + "\">" + oMessage.getString("Wyswietl") + "</a> | ";
        sLink += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditionReports.do?reportId=" + reportid
                + "\",  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>" + oMessage.getString("Edytuj") + "</a> | ";
        sLink += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ProtectionReports.do?reportId=" + reportid
                + "\",  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>" + oMessage.getString("Udostepnij") + "</a> | ";
        sLink += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReports.do?reportId=" + reportid
                + "\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"reports\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
        return sLink;
    }

    public String getDomainLink() throws Exception {
        DomainTable lObject = (DomainTable) getCurrentRowObject();
        // Edit opens EditDomain.do in a modal; delete freezes the screen and reloads domains.
        return "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show(\"" + oMessage.getString("Zmiana_serwera_domeny") + "\", \"EditDomain.do?domainId=" + lObject.getId()
                + "\"); return false;'>" + oMessage.getString("Edytuj") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDomain.do?domainId=" + lObject.getId()
                + "\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"domains\" })):(false)'>"
                + oMessage.getString("Usun") + "</a>";
    }

    public String getUserCalendarShareLink() throws Exception {
        CalendarShareTable lObject = (CalendarShareTable) getCurrentRowObject();
        // Delete of a calendar share by its id, reloading userCalendarShare.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))"
                + "?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserCalendarShare.do?userCalendarShareId=" + lObject.getId()
                + "\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userCalendarShare\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getUserViewsShareLink() throws Exception {
        UserSearchViewProtectionTable lObject = (UserSearchViewProtectionTable) getCurrentRowObject();
        // Sends both the view id and the share id, reloading userViewsShare.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViewsShare.do?viewId=" + lObject.getViewId() + "&userViewsShareId=" + lObject.getId()
                + "\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userViewsShare\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getReportsShareLink() throws Exception {
        ReportsProtectionTable lObject = (ReportsProtectionTable) getCurrentRowObject();
        // Sends both the report id and the share id, reloading reportsShare.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReportsShare.do?reportId=" + lObject.getReportId() + "&reportShareId=" + lObject.getId()
                + "\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"reportsShare\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getApplicationLink() throws Exception {
        ApplicationInfo lObject = (ApplicationInfo) getCurrentRowObject();
        // Sends application id and package id under the parameter names appId and pakageId,
        // reloading applications.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteApplicationMap.do?appId=" + lObject.getApplicationId() + "&pakageId=" + lObject.getPakageId()
                + "\",\tpreFunction:FreezeScreen(), postFunction:CloseFreezeScreen1(), id: \"applications\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getShortOrgUnitLink() throws Exception {
        OrganizationalUnit unit = (OrganizationalUnit) getCurrentRowObject();

        String orgUnitId = String.valueOf(unit.getId());
        // Id, symbol - name, name alone and symbol are passed to SetOrgUnitIdName; every text goes
        // through orgUnitQuoteEscape, and a null name or symbol makes replace throw
        // NullPointerException.
        String orgUnitName = orgUnitQuoteEscape(unit.getSymbol() + " - " + unit.getName());
        String orgUnitNameNoSymbol = orgUnitQuoteEscape(unit.getName());
        String orgUnitSymbol = orgUnitQuoteEscape(unit.getSymbol());
        return "<a href=\"javascript://nop/\" onclick='SetOrgUnitIdName(\"" + orgUnitId + "\", \"" + orgUnitName + "\", \"" + orgUnitNameNoSymbol + "\", \"" + orgUnitSymbol + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    /**
     * Zabezpiecza tekst przed przerwaniem atrybutu onclick (apostrof) i literału JS (cudzysłów).
     */
    private String orgUnitQuoteEscape(String input) {
        // The entity step adds no backslash or double quote, so the second step leaves it
        // untouched. Example: O'Neil "A" becomes O&#39;Neil \"A\".
        input = escapeHtmlSingleQuote(input);
        return escapeJsDoubleQuote(input);
    }

    /**
     * Zamienia apostrofy na encję HTML.
     */
    private String escapeHtmlSingleQuote(String input) {
        // The browser turns &#39; back into an apostrophe before the script runs, so the
        // single-quoted onclick attribute is not cut short.
        return input.replace("'", "&#39;");
    }

    /**
     * Poprzedza ukośniki wsteczne i cudzysłowy znakiem ukośnika wstecznego.
     */
    private String escapeJsDoubleQuote(String input) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a, backslash, quote, b becomes a, three backslashes, quote, b.
        return input.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Koduje tekst jako literał JS umieszczony w atrybucie HTML.
     */
    private static String escapeForJsAttribute(String input) {
        // JavaScript escaping runs first and XML escaping second, because the browser decodes
        // attribute entities before the script reads the string. Example: O'Neil becomes O\'Neil,
        // then O\&apos;Neil in the attribute, which the script reads as O'Neil.
        return StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(input));
    }

    public String getShortPositionLink() throws Exception {
        Position position = (Position) getCurrentRowObject();

        String realPositionName = position.getName();

        // Every <br> tag is removed from the name; a null name stays null and the combined text
        // becomes symbol - null.
        if (realPositionName != null) {
            realPositionName = realPositionName.replaceAll("<br>", "");
        }

        String positionId = String.valueOf(position.getId());
        String positionName = position.getSymbol() + " - " + realPositionName;
        String positionNameNoSymbol = realPositionName;
        String positionSymbol = position.getSymbol();
        // The three texts use the same JavaScript-then-XML escaping as escapeForJsAttribute; the
        // id is numeric text and is not escaped.
        return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\"" + positionId + "\", \""
                + StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionName)) + "\", \""
                + StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionNameNoSymbol)) + "\", \""
                + StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionSymbol))
                + "\"); hideActivePopup(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getShortPositionTabLink() throws Exception {
        Position lObject = (Position) getCurrentRowObject();

        String positionId = String.valueOf(lObject.getId());
        // Sends only the position id and shades the clicked element instead of closing the popup.
        return "<a href=\"javascript://nop/\" onclick='SetPositionIdNameTab(\"" + positionId + "\"); shadeClickedEl(this); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getShortPositionAvailableLink() throws Exception {
        Position lObject = (Position) getCurrentRowObject();

        String positionId = String.valueOf(lObject.getId());
        String positionName = lObject.getSymbol() + " - " + lObject.getName();
        // Two-argument SetPositionIdName call with id and symbol - name, leaving the popup open.
        return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\"" + positionId + "\", \"" + StringEscapeUtils.escapeXml(StringEscapeUtils.escapeJavaScript(positionName)) + "\"); return false;'>" + oMessage.getString("Wybierz") + "</a>";
    }

    public String getPositionLink() throws Exception {
        PositionInfo lObject = (PositionInfo) getCurrentRowObject();
        String positionId = lObject.getM_sPositionId();
        // Change opens EditPosition.do in a modal; delete reloads positions with evalScripts
        // enabled and passes FreezeScreen and CloseFreezeScreen as function references rather than
        // calling them.
        return "<a class=\"change-position\" href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('" + oMessage.getString("Zmiana_stanowiska") + "','EditPosition.do?positionId=" + positionId
                + "'); return false;\">" + oMessage.getString("Zmien") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePosition.do?positionId=" + positionId
                + "\",\tpreFunction:FreezeScreen, postFunction: CloseFreezeScreen, id: \"positions\", evalScripts: true })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getRoleLink() throws Exception {
        RoleIdNameList lObject = (RoleIdNameList) getCurrentRowObject();
        Long roleId = lObject.getId();
        // Role deletion runs through the deletePositionRole script with the role id quoted.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?(deletePositionRole(\"" + roleId + "\")):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getOrgUnitLink() throws Exception {
        OrgUnitInfo lObject = (OrgUnitInfo) getCurrentRowObject();
        String orgUnitId = lObject.getM_sOrgUnitId();
        // Change opens EditOrgUnit.do in a modal; delete reloads orgUnits after confirmation.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('" + oMessage.getString("Zmiana_jednostki_organizacyjnej") + "', 'EditOrgUnit.do?orgUnitId=" + orgUnitId
                + "'); return false;\">" + oMessage.getString("Zmien") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteOrgUnit.do?orgUnitId=" + orgUnitId
                + "\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"orgUnits\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getUserPositionLink() throws Exception {
        PositionInfo lObject = (PositionInfo) getCurrentRowObject();
        String positionId = lObject.getM_sPositionId();
        // Removal of the user's position runs through the deleteUserPosition script with the
        // position id quoted.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?(deleteUserPosition(\"" + positionId + "\")):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getNotificationLink() throws Exception {
        NotificationInfo lObject = (NotificationInfo) getCurrentRowObject();
        String notificationDefId = lObject.getM_sNotificationDefId();
        // Change opens EditNotification.do in an 800-pixel modal; delete reloads tabContent3.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('" + oMessage.getString("Zmiana_powiadomienia_mail") + "', 'EditNotification.do?notificationDefId=" + notificationDefId
                + "', {width: 800}); return false;\">" + oMessage.getString("Zmien") + "</a> | "
                + "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotification.do?notificationDefId=" + notificationDefId
                + "\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"tabContent3\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getVariableAssignmentLink() throws Exception {
        ReplacementDto lObject = (ReplacementDto) getCurrentRowObject();
        Long replacementId = lObject.getId();
        String processDefId = lObject.getProcessDefId();
        // Delete sends replacement id and process definition id, reloading tabContent3.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteVariableAssignment.do?replacementId=" + replacementId + "&processDefId=" + processDefId
                + "\",  preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"tabContent3\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getNotificationRecipientLink() throws Exception {
        NotificationRecipientInfo lObject = (NotificationRecipientInfo) getCurrentRowObject();
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationRecipientId = lObject.getM_sNotificationRecipientId();
        // Delete sends the notification and recipient ids, reloading notificationRecipients.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationRecipient.do?notificationDefId=" + notificationDefId + "&notificationRecipientId=" + notificationRecipientId
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationRecipients\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getNotificationActivityLink() throws Exception {
        NotificationActivityInfo lObject = (NotificationActivityInfo) getCurrentRowObject();
        String notificationDefId = lObject.getM_sNotificationDefId();
        String notificationProcActDefId = lObject.getM_sNotificationProcActDefId();
        // Delete sends the notification id and process activity definition id, reloading
        // notificationActivities.
        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationActivity.do?notificationDefId=" + notificationDefId + "&notificationProcActDefId=" + notificationProcActDefId
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationActivities\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getAdvanceRowLink() throws Exception {
        AdvanceSearchResult lObject = (AdvanceSearchResult) getCurrentRowObject();
        String sSearchLink = lObject.getSearchLink();
        // Returns the text between the first and second double quote of the stored link, so <a
        // href="X.do?id=1"> gives X.do?id=1. A link without a quote leaves one array element and
        // index 1 throws ArrayIndexOutOfBoundsException.
        String[] asTemp = sSearchLink.split("\"");
        sSearchLink = asTemp[1];
        return sSearchLink;
    }

    public String getCheckBoxForAcceptManyTasks() throws Exception {
        AdvanceSearchResult lObject = (AdvanceSearchResult) getCurrentRowObject();
        String activityId = lObject.getActivityId();
        String processId = lObject.getProcessId();

        // Both the checkbox value and the updateSelectedTasks argument are the process id and
        // activity id joined by a semicolon, for example 7;12.
        return "<input type=\"checkbox\" onclick=\"updateSelectedTasks('" + processId + ";" + activityId + "');\" "
                + "name=\"acceptManyTasksCheckBox\" value=\"" + processId + ";" + activityId + "\"/>";
    }

    public String getScheduledTasksLink() throws Exception {
        ScheduledTasksTable rowObject_ScheduledTasksTable = (ScheduledTasksTable) getCurrentRowObject();

        // Change loads the task form with source=EditScheduledTask into
        // scheduledTasksTabContentDiv; run and confirmed delete reload scheduledTasksTableTag.
        return "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ShowScheduledTaskForm.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId()) + "&source=EditScheduledTask"
                + "\", postFunction: CloseFreezeScreen1(),\tid: \"scheduledTasksTabContentDiv\" }); return false;'>" + oMessage.getString("Zmien") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"RunScheduledTask.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId()) + "\",\t"
                + "postFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" }); return false;'>" + oMessage.getString("Wykonaj") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteScheduledTask.do?scheduledTaskId=" + String.valueOf(rowObject_ScheduledTasksTable.getId())
                + "\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getDocumentViewsLink() throws Exception {
        DocumentViewsTable rowObject_DocumentViewsTable = (DocumentViewsTable) getCurrentRowObject();
        // The modal title is XML-escaped here; getUserDocumentViewsLink, whose onclick uses double
        // quotes, JavaScript-escapes it instead.
        return "<a href=\"javascript://nop/\" onclick='javascript:PW.ui.ModalWindow.show(\""
                + StringEscapeUtils.escapeXml(oMessage.getString("Zmiana_widoku_dokumentow"))
                + "\", \"ChangeDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=EditDocumentView&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id()
                + "\"); return false;'>" + oMessage.getString("Zmien") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId()) + "&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id()
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>" + oMessage.getString("Usun") + "</a>";
    }

    public String getUserDocumentViewsLink() throws Exception {
        DocumentViewsTable rowObject_DocumentViewsTable = (DocumentViewsTable) getCurrentRowObject();
        // Same links as getDocumentViewsLink with source=EditUserDocumentView for change and
        // source=userSettings for delete.
        return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"
                + StringEscapeUtils.escapeJavaScript(oMessage.getString("Zmiana_widoku_dokumentow"))
                + "', 'ChangeDocumentView.do?documentViewId=" + String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=EditUserDocumentView&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id()
                + "'); return false;\">" + oMessage.getString("Zmien") + "</a>"
                + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" +
                oMessage.getString("Czy_na_pewno_chcesz_usunac")
                + "?\"))?"
                + "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId=" +
                String.valueOf(rowObject_DocumentViewsTable.getId())
                + "&source=userSettings&procDefId=" + rowObject_DocumentViewsTable.getProc_def_id()
                + "\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>"
                + oMessage.getString("Usun") + "</a>";
    }

    public String getDocClassConditionalProtectionLink() {
        DocumentProtection dp = (DocumentProtection) getCurrentRowObject();
        // The map feeds generateAjaxActionLink, which calls
        // DeleteDocClassConditionalProtection.do; the user id is sent unencoded.
        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("protectionId", String.valueOf(dp.getId()));
        parametersMap.put("docclassId", String.valueOf(dp.getDocumentClass().getId()));
        parametersMap.put("userName", dp.getUserId());
        parametersMap.put("isGroup", String.valueOf(dp.getIsGroup()));
        return generateAjaxActionLink(DeleteDocClassConditionalProtectionAction.class, parametersMap,
                "conditionalProtections-table", oMessage.getString("Usun"),
                oMessage.getString("Czy_na_pewno_chcesz_usunac"));
    }

    public String getActivityStatusesLink() throws RootException {
        ActivityStatusExtended activityStatusExtended = (ActivityStatusExtended) getCurrentRowObject();
        // Failed statuses get execute with redirect=ShowUserViews.do and a status-history popup;
        // successful ones get details with the ShaKey value, status history and process
        // assignments; any other type gives an empty cell.
        if (activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.FAILED) == 0) {
            return "<a href=\"ProcesActivity.do?processKey=" + activityStatusExtended.getProcessId()
                    + "&activityId=" + activityStatusExtended.getActivityId() + "&redirect=ShowUserViews.do \">"
                    + oMessage.getString("Wykonaj") + "</a>" + " | "
                    + "<a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('"
                    + activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">"
                    + oMessage.getString("Statusy") + "</a>";

        } else if (activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.SUCCESSFUL) == 0) {
            return "<a href=\"ShowDetailHistory.do?ProcessId=" + activityStatusExtended.getProcessId()
                    + "&histActivityId=" + activityStatusExtended.getActivityId()
                    + "&key=" + key.get(activityStatusExtended.getActivityId()) + "\">"
                    + oMessage.getString("Szczegoly") + "</a>" + " | "
                    + "<a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('"
                    + activityStatusExtended.getProcessId() + "', '" + activityStatusExtended.getActivityId() + "');\">"
                    + oMessage.getString("Statusy") + "</a>" + " | "
                    + "<a href=\"javascript://nop/\" onclick=\"showProcessAssignmentsWindow('"
                    + activityStatusExtended.getProcessId() + "');\">" + oMessage.getString("Przypisania") + "</a>";

        } else {
            return "";
        }
    }

    public String getPluginsLink() {
        PluginConfiguration pluginConfiguration = (PluginConfiguration) getCurrentRowObject();
        // One map serves both links, so uninstall and configuration both send pluginId. Uninstall
        // asks for confirmation and reloads plugins-table; configuration passes null confirm text
        // and reloads plugins.
        Map<String, String> parametersMap = new HashMap<String, String>(1, (float) 1);
        parametersMap.put("pluginId", String.valueOf(pluginConfiguration.getId()));
        return generateAjaxActionLink(UninstallPluginAction.class,
                parametersMap,
                "plugins-table",
                oMessage.getString("Usun"),
                oMessage.getString("Czy_na_pewno_chcesz_usunac")) + "|" + generateAjaxActionLink(PluginConfigurationAction.class,
                parametersMap,
                "plugins",
                oMessage.getString("Konfiguracja"),
                null);
    }

    public String getPluginLink() {
        PluginConfiguration pluginConfiguration = (PluginConfiguration) getCurrentRowObject();
        // Query fragment with the plugin id under plugin_id.
        return "plugin_id=" + String.valueOf(pluginConfiguration.getId());
    }

    public String getPluginRightsLink() {
        PluginConfigurationAction.PluginRight pluginRight = (PluginConfigurationAction.PluginRight) getCurrentRowObject();
        try {
            // A nonzero checkRight result for system.plugins gives a delete link sending pluginId,
            // resource and group; zero shows the Administracja and Uprawnienia labels as text; an
            // SQLException is logged and leaves an empty cell.
            if (0 != Authorization.checkRight("system.plugins", pluginRight.getResource(),
                    pluginRight.isGroup(), false)) {
                Map<String, String> parametersMap = new HashMap<String, String>(3, (float) 3);
                parametersMap.put("pluginId", pluginRight.getPluginId());
                parametersMap.put("resource", pluginRight.getResource());
                parametersMap.put("group", String.valueOf(pluginRight.isGroup()));
                return generateAjaxActionLink(DeletePluginRightAction.class,
                        parametersMap,
                        "plugin-rights-table",
                        oMessage.getString("Usun"),
                        oMessage.getString("Czy_na_pewno_chcesz_usunac"));
            }
            return oMessage.getString("Administracja") + "->" + oMessage.getString("Uprawnienia");
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return "";

    }

    public String getProcessDocClassLink() throws Exception {
        // Delete link for a document class attached to a process, sending procDocClassId and
        // procTypeId, with labels from MessageHelper.
        ProcessDocumentClass lObject = (ProcessDocumentClass) getCurrentRowObject();
        Map<String, String> parametersMap = new HashMap<String, String>(1);
        parametersMap.put("procDocClassId", String.valueOf(lObject.getId()));
        parametersMap.put("procTypeId", lObject.getProcessDefId());
        return generateAjaxActionLink(DeleteProcessDocumentClassAction.class,
                parametersMap,
                "documentclasses",
                MessageHelper.getMessage("Usun"),
                MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac"));
    }

    /**
     * Builds one anchor whose onclick runs an AjaxJspTag.PreFunctionUpdateInvoke against the
     * Struts action's .do URL and replaces the div sTargetDivId.
     */
    private static String generateAjaxActionLink(Class<? extends Action> cAction,
                                                 Map<String, String> parametersMap,
                                                 String sTargetDivId,
                                                 String sLinkText,
                                                 String sConfirmDialogText) {
        StringBuilder sbResult = new StringBuilder();
        sbResult.append("<a href=\"javascript://nop/\" onclick='javascript:return ");
        // A null confirm text gives an unconditional call; otherwise the call is wrapped as
        // confirm(text?) ? call : false, and a question mark is appended to the text.
        if (null != sConfirmDialogText) {
            sbResult.append("(confirm(\"");
            sbResult.append(sConfirmDialogText);
            sbResult.append("?\"))?(");
        }
        sbResult.append("new AjaxJspTag.PreFunctionUpdateInvoke({href: \"");
        // The URL is the simple class name with a trailing Action replaced by .do, so
        // UninstallPluginAction gives UninstallPlugin.do; a name without that suffix just gets .do
        // appended.
        if (cAction.getSimpleName().endsWith("Action")) {
            sbResult.append(cAction.getSimpleName().replaceAll("Action$", ".do"));
        } else {
            sbResult.append(cAction.getSimpleName());
            sbResult.append(".do");
        }
        // Each entry is written as name=value& and the last & is deleted afterwards. Values are
        // not encoded here, the order follows HashMap iteration, and an empty map adds no question
        // mark.
        if (!parametersMap.isEmpty()) {
            sbResult.append('?');
            for (String sParameterName : parametersMap.keySet()) {
                sbResult.append(sParameterName);
                sbResult.append('=');
                sbResult.append(parametersMap.get(sParameterName));
                sbResult.append('&');
            }
            sbResult.deleteCharAt(sbResult.length() - 1);
        }
        sbResult.append("\", id: \"");
        sbResult.append(sTargetDivId);
        sbResult.append("\"})");
        if (null != sConfirmDialogText) {
            sbResult.append("):(false)");
        }
        sbResult.append("'>");
        // The link text is inserted as given, without escaping.
        sbResult.append(sLinkText);
        sbResult.append("</a>");

        return sbResult.toString();
    }

    /**
     * 
     * @return nazwę ścieżki(directory) ale z podmienionymi znakami &lt; &gt;
     */
    public String getDirectoryName() throws Exception {
        Directory lObject = (Directory) getCurrentRowObject();
        // Only < and > become entities; ampersands and quotes are kept as they are.
        return lObject.getDirectoryName().replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 
     * @return nazwę ścieżki root(directory) ale z podmienionymi znakami &lt; &gt;
     */
    public String getRootDirectoryName() throws Exception {
        Directory lObject = ((Directory) getCurrentRowObject()).getRootDir();
        // A directory without a root directory gives an empty cell.
        return lObject != null ? lObject.getDirectoryName().replace("<", "&lt;").replace(">", "&gt;") : "";
    }
    
    private String buildPageParameter(ServletRequest request) {
        // The task table's page parameter wins; the group table's is used only when the first is
        // blank, and both missing or unusable give an empty string.
        String result = buildParameter(request, TASK_PAGE);
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_PAGE);
    }
    
    private String buildParameter(ServletRequest request, String parameterKey) {
        // Returns &name=value when the parameter exists and parses as an Integer, which also
        // normalizes it: 03 gives 3. A missing parameter gives an empty string; a non-numeric one
        // such as abc is logged and also gives an empty string, so the link omits it.
        String parameterValue = request.getParameter(parameterKey);
         try {
             return Optional.ofNullable(parameterValue).map(val -> '&' + parameterKey + '=' + Integer.valueOf(val)).orElse("");
        } catch (Exception e) {
            log.error("Incorrect parameter [" + parameterKey +"] value.");
            return "";
        }
    }
    
    private String buildSortParameter(ServletRequest request) {
        // Same task-first, group-fallback rule as buildPageParameter, for the sort parameter.
        String result = buildParameter(request, TASK_SORT);
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_SORT);  
    }
    
    private String buildOrderParameter(ServletRequest request) {
        // Same task-first, group-fallback rule as buildPageParameter, for the order parameter.
        String result = buildParameter(request, TASK_ORDER);
        return StringUtils.isNotBlank(result) ? result : buildParameter(request, GROUP_ORDER);    
    }

}
