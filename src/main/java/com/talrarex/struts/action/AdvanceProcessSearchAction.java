/*
 * Handles the advanced process and task search page: it merges search criteria from the request
 * and session, runs the paged search through DBManagement, and fills request attributes with
 * labelled column metadata, results, paging and permission flags for the result view. A POST only
 * stores the form in the session and redirects to a GET, which does the work. Sort, offset and
 * criteria are kept in the session so later paging and sorting requests reuse them. Export
 * requests either stream an XLSX or CSV file through doExcelExport or doCsvExport, or collect
 * every result pack so the table's own export can render it. Helper methods check process rights,
 * build the result menu, and format and escape exported cells.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.ProcesType;
import com.talrarex.util.ProcessSearchExtras;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialViewFilters;
import com.valdador.pwfl.workflow.search.ActivitySearchQuery;
import com.valdador.pwfl.workflow.search.ProcessSearchQuery;
import com.valdador.pwfl.workflow.search.SearchQuery;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Struts action whose static beans are shared by every request; all per-request state lives in
 * locals, the request and the session.
 */
public class AdvanceProcessSearchAction extends Action {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(AdvanceProcessSearchAction.class);

    private static WebFragmentsManager webFragmentsManager;
    private static SectionHolder sectionHolder;

    /**
     * Receives one pipe-delimited entry per timed search, holding the user, the view name and the
     * elapsed milliseconds.
     */
    public static Logger performanceLog = Logger.getLogger("PerformanceLog");

	private static SequentialActivityCache sequentialActivityCache;

    static {
        // The beans are fetched once when the class loads, so the Spring context must be ready
        // before this action is first used, and all requests share these instances.
        webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
        sectionHolder = SpringContext.getBean(SectionHolder.class);
        sequentialActivityCache = SpringContext.getBean(SequentialActivityCache.class);
    }

    /**
     * Returns null after a direct file export because the response has already been written. POSTs
     * and out-of-range pages are redirected. Otherwise it forwards to showResult, and any
     * exception falls back to showSearchForm.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        log.debug("******************************AdvanceProcessSearchAction********************");

        // Start time for the performance entry written near the end of the method.
        Date dt = new Date();

        // Message bundle for this request, used for field labels, list options and the default
        // view title.
        I18N oMessage = new I18N(request);
        boolean bShowSearchResultOnResult = Boolean.FALSE;
        boolean bActivitiesSearch = Boolean.FALSE;

        request.setAttribute("activeTab", "UseUserSearchViewVariables.do");

        try {
            boolean bExport = false;
            int iPageSize = 20;
            int iMaxPageSize = 0;
            int iOffset = 0;
            int iPageNr = 0;
            int iSortColumnNr = 0;
            int iSortOrderType = 0;
            String sSortColumnName = "";
            String sView_Name = "";

            // getSession(false) returns null when no session exists; the next attribute read then
            // throws, and the outer catch forwards to the search form.
            HttpSession session = request.getSession(false);
            String sSource = null;
            String userName = (String) session.getAttribute("username");
            String sViewId;

            boolean isAdvancedSearch = SystemProperties.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH);
            // Aggregation of array variables counts as enabled only when advanced search is
            // enabled as well.
            boolean isAggregateArrayVariablesEnabled =
                    isAdvancedSearch && SystemProperties
                            .getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED);

            // ustawienie listy z etykietami
            HashMap<String, Integer> hmVariables = new HashMap<>();
            HashMap<String, String> hmVariablesViewName = new HashMap<>();
            HashMap<String, String> hmVariablesTypes = new HashMap<>();
            HashMap<String, String> hmVariablesSubTypes = new HashMap<>();
            HashMap<String, String[]> hmVariablesListValues = new HashMap<>();
            HashMap<String, String[]> hmVariablesListKeys = new HashMap<>();
            // Built-in fields take indexes 0 to 19, matching fixed form slots that are also read
            // directly later: 0 processType, 9 taskName, 17 procDefId, 19 resultsInOneRow. Process
            // data fields are later stored under their own form index, so any index above 19 marks
            // a process variable.
            hmVariables.put("processType", new Integer(0));
            hmVariables.put("procName", new Integer(1));
            hmVariables.put("procDescr", new Integer(2));
            hmVariables.put("procInitiator", new Integer(3));
            hmVariables.put("procStateSelect", new Integer(4));
            hmVariables.put("realizationPercent", new Integer(5));
            hmVariables.put("procStart", new Integer(6));
            hmVariables.put("procFinish", new Integer(7));
            hmVariables.put("processDeadline", new Integer(8));
            hmVariables.put("taskName", new Integer(9));
            hmVariables.put("taskStateSelect", new Integer(10));
            hmVariables.put("taskUser", new Integer(11));
            hmVariables.put("taskStart", new Integer(12));
            hmVariables.put("taskFinish", new Integer(13));
            hmVariables.put("taskDeadline", new Integer(14));
            hmVariables.put("onlyActiveTask", new Integer(15));
            hmVariables.put("onlyLoggedUserTask", new Integer(16));
            hmVariables.put("procDefId", new Integer(17));
            hmVariables.put("taskDeadlineName", new Integer(18));
            hmVariables.put("resultsInOneRow", new Integer(19));

            // Labels come from the bundle of the current request; taskStart and taskFinish reuse
            // the same keys as the process start and finish dates.
            hmVariablesViewName.put("processType", oMessage.getString("Typ_procesu"));
            hmVariablesViewName.put("procName", oMessage.getString("Nazwa_procesu"));
            hmVariablesViewName.put("procDescr", oMessage.getString("Opis_procesu"));
            hmVariablesViewName.put("procInitiator", oMessage.getString("Inicjator"));
            hmVariablesViewName.put("procStateSelect", oMessage.getString("Status_procesu"));
            hmVariablesViewName.put("realizationPercent", oMessage.getString("Procent_realizacji"));
            hmVariablesViewName.put("procStart", oMessage.getString("Data_rozpoczecia"));
            hmVariablesViewName.put("procFinish", oMessage.getString("Data_zakonczenia"));
            hmVariablesViewName.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
            hmVariablesViewName.put("taskName", oMessage.getString("Nazwa_zadania"));
            hmVariablesViewName.put("taskStateSelect", oMessage.getString("Status_zadania"));
            hmVariablesViewName.put("taskUser", oMessage.getString("Wykonawca"));
            hmVariablesViewName.put("taskStart", oMessage.getString("Data_rozpoczecia"));
            hmVariablesViewName.put("taskFinish", oMessage.getString("Data_zakonczenia"));
            hmVariablesViewName.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
            hmVariablesViewName.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
            hmVariablesViewName.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
            hmVariablesViewName.put("procDefId", oMessage.getString("n_a"));
            hmVariablesViewName.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
            hmVariablesViewName.put("resultsInOneRow",
                    MessageHelper.getMessage("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));

            // onlyActiveTask and onlyLoggedUserTask have no type entry, so a later lookup of their
            // type gives null rather than the STRING default.
            hmVariablesTypes.put("processType", "STRING");
            hmVariablesTypes.put("procName", "STRING");
            hmVariablesTypes.put("procDescr", "STRING");
            hmVariablesTypes.put("procInitiator", "STRING");
            hmVariablesTypes.put("procStateSelect", "STRING");
            hmVariablesTypes.put("realizationPercent", "STRING");
            hmVariablesTypes.put("procStart", "DATE");
            hmVariablesTypes.put("procFinish", "DATE");
            hmVariablesTypes.put("processDeadline", "INTEGER");
            hmVariablesTypes.put("taskName", "STRING");
            hmVariablesTypes.put("taskStateSelect", "STRING");
            hmVariablesTypes.put("taskUser", "STRING");
            hmVariablesTypes.put("taskStart", "DATE");
            hmVariablesTypes.put("taskFinish", "DATE");
            hmVariablesTypes.put("taskDeadline", "INTEGER");
            hmVariablesTypes.put("procDefId", "STRING");
            hmVariablesTypes.put("taskDeadlineName", "STRING");
            hmVariablesTypes.put("resultsInOneRow", "STRING");

            // Only these three built-ins are list boxes; their options come from the label and key
            // maps filled below.
            hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
            hmVariablesSubTypes.put("taskStateSelect", "LISTBOX");
            hmVariablesSubTypes.put("processType", "LISTBOX");


            // Labels and keys are parallel arrays, so the label at position n is shown for the key
            // at position n. For example, the fourth process state label pairs with
            // closed.completed.
            hmVariablesListValues.put("procStateSelect", new String[] {oMessage.getString("Uruchomiony"),
                    oMessage.getString("Oczekujacy_na_uruchomienie"), oMessage.getString("Zawieszony"),
                    oMessage.getString("Zakonczony"), oMessage.getString("Przerwany"), oMessage.getString("Anulowany") });
            hmVariablesListValues.put("taskStateSelect", new String[] {oMessage.getString("Uruchomione"),
                    oMessage.getString("Oczekujace_na_uruchomienie"), oMessage.getString("Zawieszone"),
                    oMessage.getString("Otwarte"), oMessage.getString("Zakonczone"), oMessage.getString("Przerwane"),
                    oMessage.getString("Anulowane") });


            hmVariablesListKeys.put("procStateSelect", new String[] {"open.running", "open.not_running.not_started",
                    "open.not_running.suspended", "closed.completed", "closed.terminated", "closed.aborted" });

            // The task list has one more entry than the process list, the open% key, which lines
            // up with the Otwarte label at the same position.
            hmVariablesListKeys.put("taskStateSelect",
                    new String[] {"open.running", "open.not_running.not_started", "open.not_running.suspended", "open%",
                            "closed.completed", "closed.terminated", "closed.aborted" });


            // Process types the user lacks the view right for are dropped before the list box is
            // built, so they are not offered as options.
            List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
            List<ProcesType> alNewProcTypes = filterUnauthorizedProcesses(alProcTypes, userName);
            String[] processTypeValues = new String[alNewProcTypes.size()];
            String[] processTypeKeys = new String[alNewProcTypes.size()];
            // Each type's name becomes the label and its id becomes the key at the same position.
            for (int i = 0; i < processTypeValues.length; i++) {
                processTypeValues[i] = alNewProcTypes.get(i).getSProcTypeName();
                processTypeKeys[i] = alNewProcTypes.get(i).getSProcTypeId();
            }
            hmVariablesListValues.put("processType", processTypeValues);
            hmVariablesListKeys.put("processType", processTypeKeys);

            // Odczytanie parametów z requesta
            sSource = request.getParameter("source");

            // Requests from the result table's paging and sorting links, and from this action's
            // own redirects, carry source=displaytag, so results are shown regardless of the view
            // setting.
            if (sSource != null && sSource.compareToIgnoreCase("displaytag") == 0) {
                bShowSearchResultOnResult = Boolean.TRUE;
            }

            sViewId = request.getParameter("viewId");

            // Replaces the default of 20 with the page size configured for this user.
            iPageSize = UsersManagement.getUserDefinedPageSize(userName);

            UserSearchViewTable userSearchViewTable = null;
            // A missing viewId falls back to the one kept in the session and then to an empty
            // string, so later checks only need to test for empty.
            if (sViewId == null || sViewId.compareToIgnoreCase("") == 0) {
                sViewId = (String) session.getAttribute("viewId");
                if (StringUtils.isBlank(sViewId)) {
                    sViewId = "";
                }
            }
            // One DBManagement instance serves the view lookup, the search and the count query for
            // this request.
            DBManagement dbManagement = new DBManagement();
            DynaActionForm advanceSearchForm = (DynaActionForm) form;
            // A form stored by an earlier POST takes precedence over the form Struts bound from
            // this request.
            DynaActionForm sessionForm = (DynaActionForm) session.getAttribute("advanceSearchBean");

            // jeśli przesłany jest filtr to obsługa tego faktu
            if (sessionForm != null) {

                // source=filter clears the stored paging, sorting and form so the filtered search
                // starts fresh. It then copies each submitted entry over the stored entry with the
                // same name, compared case-insensitively.
                if (sSource != null && sSource.compareToIgnoreCase("filter") == 0) {

                    session.setAttribute("m_bFilterSearch", null);
                    session.setAttribute("filterVariableListForm", null);
                    session.setAttribute("iOffset", null);
                    session.setAttribute("iSortOrderType", null);
                    session.setAttribute("sSortColumnName", null);
                    session.setAttribute("advanceSearchBean", null);

                    bShowSearchResultOnResult = Boolean.TRUE;
                    AdvanceVariableForm[] searchVariable =
                            (AdvanceVariableForm[]) advanceSearchForm.get("variable");
                    AdvanceVariableForm[] sessionVariable =
                            (AdvanceVariableForm[]) sessionForm.get("variable");

                    // zaznaczenie wybranych zmiennych
                    for (int i = 0; i < searchVariable.length; i++) {
                        if (searchVariable[i] != null && searchVariable[i].getName() != null) {
                            for (int j = 0; j < sessionVariable.length; j++) {
                                if (sessionVariable[j] != null && sessionVariable[j].getName() != null
                                        && sessionVariable[j].getName()
                                        .compareToIgnoreCase(searchVariable[i].getName()) == 0) {
                                    sessionVariable[j] = searchVariable[i];
                                    // Every copied entry is marked active except slot 19, the
                                    // resultsInOneRow option, which keeps whatever active value it
                                    // was submitted with.
                                    if (j!=19) {
                                    sessionVariable[j].setActive("on");
                                    }
                                }
                            }
                        }
                    }

                    // Both branches continue with the session form, now updated in place by the
                    // filter when one was sent.
                    advanceSearchForm = sessionForm;
                } else
                    advanceSearchForm = sessionForm;
            }


            // With a view selected, its settings decide whether the form is shown and whether
            // results appear. Without a view, results are always shown.
            if (sViewId != null && sViewId.compareToIgnoreCase("") != 0) {
                userSearchViewTable = dbManagement.getUserSearchView(sViewId);
                if (userSearchViewTable != null) {
                    // The view name is used for the page title and the performance entry.
                    sView_Name = userSearchViewTable.getViewName();

                    log.debug("Nazwa widoku " + sView_Name);

                    String sShowForm = userSearchViewTable.getShowFormOnResult();

                    if (sShowForm != null && sShowForm.compareToIgnoreCase("true") == 0) {
                        request.setAttribute("showForm", "TRUE");
                    }

                    String sShowSearchResultOnResult =
                            userSearchViewTable.getShowSearchResultOnResult();

                    if (sShowSearchResultOnResult != null
                            && sShowSearchResultOnResult.compareToIgnoreCase("true") == 0) {
                        bShowSearchResultOnResult = Boolean.TRUE;
                    }
                }

            } else {
                bShowSearchResultOnResult = Boolean.TRUE;
            }

            if (advanceSearchForm != null) {
                // ParamEncoder derives the table-specific parameter name, so the table id here,
                // task, must match the result table's id.
                String pageNr = new ParamEncoder("task").encodeParameterName("p");
                log.debug("pageNr:" + pageNr);
                String pageNrValue = request.getParameter(pageNr);
                log.debug("pageNrValue:" + pageNrValue);
                try {
                    // A missing page number means page 1; an unparsable one is logged and also
                    // becomes page 1.
                    iPageNr = (pageNrValue != null) ? Integer.parseInt(pageNrValue) : 1;
                } catch (Exception e) {
                    log.error("Błąd przy określaniu pagingu : ", e);
                    iPageNr = 1;
                }

                // For example, page 3 with 20 rows per page gives offset 40. Page 0 or below is
                // clamped to offset 0.
                iOffset = (iPageNr - 1) * iPageSize;
                if (iOffset < 0)
                    iOffset = 0;

                // obsługa posta
                if (request.getMethod().equals("POST")) {

                    // The form is saved in the session and the browser is redirected to a GET with
                    // the same view and page. Reloading the result page then does not resend the
                    // form, and the GET finds the criteria in the session.
                    session.setAttribute("advanceSearchBean", advanceSearchForm);

                    return new ActionForward("AdvanceProcessSearch.do?viewId=" + sViewId + "&" + pageNr + "="
                            + iPageNr + "&source=displaytag", true);
                } else {
                    try {
                        // Any value for the export parameter switches to export mode; the concrete
                        // format is read again further down.
                        String exportType = new ParamEncoder("task").encodeParameterName("e");
                        log.debug("exportType:" + exportType);
                        String sVal = request.getParameter(exportType);
                        log.debug("sVal:" + sVal);
                        if (sVal != null) {
                            bExport = true;
                        }
                    } catch (Exception e) {
                        log.debug("Blad, brak exportu");
                    }

                    // Collects the leading run of named entries. Slot 19 is kept even when it is
                    // empty, and the first other unnamed entry ends the list.
                    ArrayList<AdvanceVariableForm> alVariableList = new ArrayList<AdvanceVariableForm>();

                    AdvanceVariableForm[] searchVariable =
                            (AdvanceVariableForm[]) advanceSearchForm.get("variable");

                    for (int i = 0; i < searchVariable.length; i++) {
                        if (i == 19 || (searchVariable[i] != null && searchVariable[i].getName() != null))
                            alVariableList.add(searchVariable[i]);
                        else
                            break;
                    }


                    AdvanceVariableListComp avc = new AdvanceVariableListComp();

                    // Sorting with AdvanceVariableListComp fixes the column order that the sort
                    // column number below is mapped against.
                    Collections.sort(alVariableList, avc);

                    try {
                        String sOrder = new ParamEncoder("task").encodeParameterName("o");
                        String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
                        log.debug("sOrder:" + sOrder);
                        String sOrderVal = request.getParameter(sOrder);
                        String sSortColumnNrVal = request.getParameter(sSortColumnNr);
                        log.debug("sOrderVal:" + sOrderVal);
                        if (sOrderVal != null) {
                            // A numeric column number is halved to find its variable; for example,
                            // column 6 selects the entry at index 3 of the sorted list. A
                            // non-numeric value is taken as the column name itself.
                            iSortOrderType = Integer.parseInt(sOrderVal);
                            try {
                                iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
                                AdvanceVariableForm var =
                                        alVariableList.get(iSortColumnNr / 2);
                                sSortColumnName = var.getName();
                            } catch (NumberFormatException numberEx) {
                                sSortColumnName = sSortColumnNrVal;
                            }
                        } else {
                            // Without a sort order in the request, the column and order saved at
                            // the end of the previous request are reused.
                            sSortColumnName = (String) session.getAttribute("sSortColumnName");
                            if (sSortColumnName != null) {
                                Integer ISortOrderType =
                                        (Integer) session.getAttribute("iSortOrderType");
                                if (ISortOrderType != null) {
                                    iSortOrderType = new Integer(ISortOrderType.intValue());
                                } else {
                                    sOrder = new ParamEncoder("task").encodeParameterName("o");
                                    sOrderVal = request.getParameter(sOrder);
                                    if (sOrderVal != null)
                                        iSortOrderType = Integer.parseInt(sOrderVal);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If parsing fails anywhere above, the sort column and order saved in the
                        // session by the previous request are used instead.
                        sSortColumnName = (String) session.getAttribute("sSortColumnName");
                        if (sSortColumnName != null) {
                            Integer ISortOrderType = (Integer) session.getAttribute("iSortOrderType");
                            if (ISortOrderType != null) {
                                iSortOrderType = new Integer(ISortOrderType.intValue());
                            } else {
                                String sOrder = new ParamEncoder("task").encodeParameterName("o");
                                String sOrderVal = request.getParameter(sOrder);
                                if (sOrderVal != null)
                                    iSortOrderType = Integer.parseInt(sOrderVal);
                            }
                        } else {
                            log.debug("Blad, brak sort ");
                        }
                    }

                    // An export reads from the first row, and a page size of 0 is passed on for
                    // it.
                    if (bExport) {
                        iOffset = 0;
                        iPageSize = 0;
                    }

                    // Wyszukiwanie w bazie na podstawie parametrów
                    Vector vCountQuery = new Vector();

                    ArrayList<AdvanceSearchResult> alResult = null;

                    // No search runs unless results are to be shown; alResult then stays null and
                    // the count becomes 0.
                    if (bShowSearchResultOnResult == Boolean.TRUE) {
                        // Sprawdzam czy przekazany widok należy do użytkownika
                        boolean checkProcessesRight = (userSearchViewTable == null || userName.equalsIgnoreCase(userSearchViewTable.getUserName())) ? true : false;
                    	// checkProcessesRight is true for the user's own views and for searches
                    	// without a view, and false for a view owned by someone else.
                    	if(bExport){
                            String exportTypeParamName = new ParamEncoder("task").encodeParameterName("e");
                            String exportType = request.getParameter(exportTypeParamName);
                    		// The built-in Excel writer is used only when the system setting
                    		// enables it and the requested format code is Excel. It writes the
                    		// response itself, so null is returned to stop any further rendering.
                    		if(SystemProperties.getBoolean(DefinedSystemParameter.USE_SYSTEM_ADVANCE_SEARCH_EXCEL_EXPORT) && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode()))){
                    			int resultsCount = doExcelExport(
                                searchVariable,
                                userName,
                                iSortOrderType,
                                sSortColumnName,
                                	checkProcessesRight,
                                request,
                                response);

                                // The audit entry records the view, when there is one, and the
                                // number of exported rows.
                                Map<String, Object> params = new HashMap<>();
                                if (userSearchViewTable != null) {
                                    params.put("viewId", userSearchViewTable.getId());
                                    params.put("viewName", userSearchViewTable.getViewName());
                                }
                                params.put("resultsCount", resultsCount);
                                request.setAttribute("audit", AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEARCH_EXCEL_EXPORT).params(params).buildSuccess());
                      
                                return null;
                    		}
                    		
                            // Same handling for CSV, but without an audit entry.
                            if(SystemProperties.getBoolean(DefinedSystemParameter.USE_SYSTEM_ADVANCE_SEARCH_CSV_EXPORT) && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.CSV.getCode()))){
                    			doCsvExport(
                                searchVariable,
                                userName,
                                iSortOrderType,
                                sSortColumnName,
                                checkProcessesRight,
                                request,
                                response);
                                return null;	
                    		}
                    	}
                    	
                        if (bExport) {
                        	// Any other export fetches results in packs of the configured size and
                        	// appends them until an empty pack comes back.
                        	Long viewId = StringUtils.isNotBlank(sViewId) ? Long.parseLong(sViewId) : null;
                        	Integer packSize = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT).intValue();
                        	int offset = 0;
                            int iterations = 0;
                            
                            alResult = new ArrayList<AdvanceSearchResult>();

                        	// The for header runs the first search as its initializer and stops
                        	// when a pack is empty or null. Its update step fetches the next pack
                        	// after the body has moved offset forward. For example, a pack size of
                        	// 500 reads offsets 0, 500 and 1000 until one of them returns nothing.
                        	for (ArrayList<AdvanceSearchResult> partialResults = 
                        			dbManagement.AdavanceProcessSearch(
                                            searchVariable, 
                                            userName, 
                                            packSize, 
                                            offset,
                                            iSortOrderType, 
                                            sSortColumnName, 
                                            vCountQuery, 
                                            checkProcessesRight,
                                            true, 
                                            request, 
                                            false, 
                                            false,
                                            viewId);
                        			
                        		CollectionUtils.isNotEmpty(partialResults);
                        		
                        		partialResults = 
                        			dbManagement.AdavanceProcessSearch(
                                            searchVariable, 
                                            userName, 
                                            packSize, 
                                            offset,
                                            iSortOrderType, 
                                            sSortColumnName, 
                                            vCountQuery, 
                                            checkProcessesRight,
                                            true, 
                                            request, 
                                            false, 
                                            false,
                                            viewId)) {
                            	
                            	log.info("Iteracja: " + ++iterations );
                            	offset = iterations * packSize;
                            	alResult.addAll(partialResults);
                            }                      	
                        } else {

                        	// A non-export search returns one page of iPageSize rows starting at
                        	// iOffset. A non-blank viewId must parse as a long, or the outer catch
                        	// is reached.
                        	Long viewId = StringUtils.isNotBlank(sViewId) ? Long.parseLong(sViewId) : null;
                            alResult =
                                    dbManagement.AdavanceProcessSearch(searchVariable, userName,
                                            iPageSize, iOffset, iSortOrderType, sSortColumnName,
                                            vCountQuery, checkProcessesRight, bExport, request,viewId);
                        }
                    }

                    if (alResult != null) {
                        // The total count reuses the count query built during the search, so it
                        // reflects the same criteria as the rows.
                        String sCountQuery = (String) vCountQuery.get(0);
                        iMaxPageSize =
                                dbManagement.getSizeAdavanceProcessSearch(searchVariable, userName,
                                        sCountQuery);
                    } else {
                        iMaxPageSize = 0;
                    }

                    // ustawienie parametrów do wyświetlenia wyników
                    if (bExport) {
                        // An export shows all rows on a single page.
                        iPageSize = iMaxPageSize;
                    }

                    // posortowana lista zmiennych
                    ArrayList<ActivityVariable> alSortedVariableList = new ArrayList<ActivityVariable>();

                    WorkflowProcess wp = null;

                    //sprawdzenie uprawnień użytkownika
                    int iAdmRight = Authorization.CheckRight("System", userName, false);
                    // Stays -1 until a process right check runs; once a check returns 0, it is not
                    // checked again.
                    int processRights = -1;

                    // przypisanie opisów do zmiennych
                    for (int i = 0; i < searchVariable.length; i++) {
                        AdvanceVariableForm advSearchVariable = searchVariable[i];

                        if (advSearchVariable != null) {
                            String sVariableName = advSearchVariable.getName();
                            String sValue = advSearchVariable.getValue();
                            String sValue2 = advSearchVariable.getValue2();
                            String sActive = advSearchVariable.getActive();

                            String variableViewName = "";
                            String variableType = "";
                            String variableSubType = "";

                            // The first entry without a name ends the walk, and all entries after
                            // it are ignored.
                            if (sVariableName == null)
                                break;

                            // Any task criterion that has a value, a second value or is active
                            // turns this into a task search. That changes the query type of the
                            // result menu and the activitiesSearch flag.
                            if (!bActivitiesSearch
                                    && ((sVariableName.compareToIgnoreCase("taskName") == 0
                                            || sVariableName.compareToIgnoreCase("taskStateSelect") == 0
                                            || sVariableName.compareToIgnoreCase("taskUser") == 0
                                            || sVariableName.compareToIgnoreCase("taskStart") == 0
                                            || sVariableName.compareToIgnoreCase("taskFinish") == 0
                                            || sVariableName.compareToIgnoreCase("taskDeadline") == 0
                                            || sVariableName.compareToIgnoreCase("onlyActiveTask") == 0
                                            || sVariableName.compareToIgnoreCase("onlyLoggedUserTask") == 0
                                               ||sVariableName.compareToIgnoreCase("taskDeadlineName") == 0) &&
                                               (!Tools.isNullOrEmpty(sValue)||!Tools.isNullOrEmpty(sValue2)||(sActive!=null && sActive.compareToIgnoreCase("on")==0)))
                                    ) {
                                bActivitiesSearch = Boolean.TRUE;
                            }

                            if (sVariableName.compareToIgnoreCase("processType") == 0) {
                                // Checking the searched process type here lets a delete right on
                                // that type turn on admin mode.
                                WorkflowProcess proc = SharkFunctions.getWorkflowProcessByDefId(sValue);
                                processRights = (processRights == 0) ? processRights : checkProcessRights(userName, proc);
                            }

                            if (sVariableName.compareToIgnoreCase("procDefId") == 0) {
                                // The process definition found here is kept for every later entry,
                                // so process data fields are matched from this entry onwards.
                                wp = SharkFunctions.getWorkflowProcessByDefId(sValue);
                                processRights = (processRights == 0) ? processRights : checkProcessRights(userName, wp);
                            }

                            if (wp != null) {
                                // Entries that are data fields of the process get their form
                                // index, label and XPDL basic type, replacing any built-in values
                                // stored under the same name.
                                DataField dataField = wp.getDataField(sVariableName);
                                if (dataField != null) {
                                    hmVariables.put(sVariableName, new Integer(i));

                                    variableViewName = dataField.getName();
                                    hmVariablesViewName.put(sVariableName, variableViewName);
                                    ExtendedAttributes variableExtendedAttributes =
                                            dataField.getExtendedAttributes();
                                    DataType dtType = dataField.getDataType();
                                    variableType = dtType.getDataTypes().getBasicType().getType();
                                    hmVariablesTypes.put(sVariableName, variableType);

                                    // A SUBTYPE extended attribute sets the display subtype for
                                    // the field.
                                    if (variableExtendedAttributes.containsElement("SUBTYPE")) {
                                        ExtendedAttribute ea =
                                                variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                                        variableSubType = ea.getVValue();
                                    }

                                    // VALUES holds one option per line, and each line is used as
                                    // both label and key. A value that starts with '<' and ends
                                    // with '>' is not used as a list and clears the subtype
                                    // instead.
                                    if (variableExtendedAttributes.containsElement("VALUES")) {
                                        ExtendedAttribute ea =
                                                variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
                                        String sValues = ea.getVValue();
                                        String[] sVal = sValues.split("\n");

                                        if (sValues.indexOf('<') == 0
                                                && sValues.indexOf('>') == (sValues.length() - 1)) {
                                            variableSubType = "";
                                        } else {
                                            hmVariablesListValues.put(sVariableName, sVal);
                                            hmVariablesListKeys.put(sVariableName, sVal);
                                        }
                                    }
                                    // The subtype is stored even when it is empty, so a data field
                                    // overrides any earlier subtype for that name.
                                    hmVariablesSubTypes.put(sVariableName, variableSubType);

                                }
                            }
                        }
                    }

                    // Becomes true once an active entry with an index above 19, meaning a process
                    // data field, has been seen; only entries after it in the sorted list can then
                    // pass the check below.
                    boolean isAnyProcessVariableActive = false;
                    for (int i = 0; i < alVariableList.size(); i++) {
                        AdvanceVariableForm advSearchVariable =
                                alVariableList.get(i);
                        String sName = advSearchVariable.getName();

                        // Only active entries become result columns. Names missing from
                        // hmVariables get type STRING, no subtype and no lists.
                        if (advSearchVariable.getActive() != null
                                && advSearchVariable.getActive().compareTo("on") == 0) {
                            String sType = "STRING";
                            String sSubType = "";
                            String sViewName = "";
                            String[] asValueList = null;
                            String[] asKeyList = null;

                            if (hmVariables.containsKey(sName)) {
                                if (hmVariables.get(sName).intValue() > 19 ) {
                                    isAnyProcessVariableActive = true;
                                }
                                sViewName = hmVariablesViewName.get(sName);
                                sType = hmVariablesTypes.get(sName);
                                sSubType = hmVariablesSubTypes.get(sName);
                                log.debug("sName:" + sName);
                                asValueList = hmVariablesListValues.get(sName);
                                asKeyList = hmVariablesListKeys.get(sName);
                            }
                            ActivityVariable actVar = new ActivityVariable(sName, sViewName, "");
                            actVar.setM_sSubType(sSubType);
                            actVar.setM_sVariableType(sType);
                            actVar.setM_sValueList(asValueList);
                            actVar.setM_sKeyList(asKeyList);

                            // Every column carries the process definition id taken from slot 17.
                            actVar.setProcDefId(
                                searchVariable[17].getValue());

                            alSortedVariableList.add(actVar);
                        }

                        // The resultsInOneRow value reaches the view only when aggregation is
                        // enabled and an active process variable came earlier in the sorted list.
                        if (isAggregateArrayVariablesEnabled && isAnyProcessVariableActive && "resultsInOneRow".equals(sName)) {
                            request.setAttribute(sName, advSearchVariable.getValue());
                            request.setAttribute("advancedSearch", true);
                        }
                    }

                    // The column count is passed to the view together with the column list.
                    int iVarSetLength = alSortedVariableList.size();

                    request.setAttribute("variableList", alSortedVariableList);
                    request.setAttribute("VariableCount", iVarSetLength);

                    // Admin mode is granted by the System right, or by the delete right on a
                    // searched process or process type.
                    if (iAdmRight == 0 || processRights == 0)
                    request.setAttribute("adminMode", "TRUE");
                    else
                        request.setAttribute("adminMode", "FALSE");

                    // showForm is set to FALSE here, replacing the TRUE a view may have set
                    // earlier in the method.
                    request.setAttribute("showForm", "FALSE");

                    if (bActivitiesSearch)
                        request.setAttribute("activitiesSearch", "TRUE");
                    else
                        request.setAttribute("activitiesSearch", "FALSE");

                    if (bShowSearchResultOnResult)
                        request.setAttribute("showSearchResultOnResult", "TRUE");
                    else
                        request.setAttribute("showSearchResultOnResult", "FALSE");

                    // The view name is translated through the custom bundle; a null or empty
                    // translation falls back to the default search title.
                    I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
                    String viewName = i18nCustom.getString(sView_Name);
                    if (viewName != null && viewName.compareToIgnoreCase("") != 0)
                        request.setAttribute("viewName", viewName);
                    else
                        request.setAttribute("viewName", oMessage.getString("Wyszukiwanie"));

                    log.debug("Ilość wyników wyszukiwania:" + iMaxPageSize);

                    // obsługa procesów przyjmowania wielu zadań naraz tutaj

                    String sAcceptManyTasks = (String) session.getAttribute("acceptManyTasks");

                    // When the session enables accepting many tasks at once, extra buttons for the
                    // searched task are loaded by process definition and task name.
                    if (sAcceptManyTasks != null
                            && sAcceptManyTasks.compareToIgnoreCase("true") == 0) {
                        request.setAttribute("acceptManyTasks", "TRUE");
                        request.setAttribute("confirmButton", "TRUE");

                        ActivityData activityData = new ActivityData();

                        // Slot 9 holds the task name, slot 17 the process definition id and slot 0
                        // the process type.
                        String activityNameTMP = searchVariable[9].getValue();

                        String processDefIdTMP1 =
                        searchVariable[17].getValue();

                        String processDefIdTMP2 =
                        searchVariable[0].getValue();

                        String processDefIdTMP = "";

                        // If both ids are set and equal, or only one of them is set, that id is
                        // used. For example, an empty slot 17 and a set slot 0 give slot 0's
                        // value, while two different non-empty ids leave the id empty.
                        if (processDefIdTMP1 != null
                                && processDefIdTMP2 != null
                                && processDefIdTMP1.length() > 0
                                && processDefIdTMP2.length() > 0
                                && processDefIdTMP1.compareTo(processDefIdTMP2) == 0) {
                            processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);

                        } else {
                            if (processDefIdTMP1 != null && processDefIdTMP1.length() > 0
                                    && (processDefIdTMP2 == null || (processDefIdTMP2 != null && processDefIdTMP2
                                            .length() <= 0))) {
                                processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);

                            } else {
                                if (processDefIdTMP2 != null && processDefIdTMP2.length() > 0
                                        && (processDefIdTMP1 == null || (processDefIdTMP1 != null && processDefIdTMP1
                                                .length() <= 0))) {
                                    processDefIdTMP = processDefIdTMP.concat(processDefIdTMP2);
                                }
                            }
                        }

                        List<ActionButtons> alAdditionalButtons =
 activityData
                                .GetActivityAdditionalButtonsByActivityName(processDefIdTMP,
                                        activityNameTMP);

                        request.setAttribute("alAdditionalButtons", alAdditionalButtons);

                        // The plain confirm button is hidden whenever the task defines its own
                        // buttons.
                        if (alAdditionalButtons != null && alAdditionalButtons.size() > 0) {
                            request.setAttribute("confirmButton", "FALSE");
                        }
                    } else {
                        request.setAttribute("acceptManyTasks", "FALSE");
                    }

                    // Loads the view again when the earlier lookup did not produce one, so the
                    // view's form setting can still be passed on.
                    if (userSearchViewTable == null && !Tools.isNullOrEmpty(sViewId)){
                        userSearchViewTable = dbManagement.getUserSearchView(sViewId);
                    }

                    if (userSearchViewTable != null)
                        request.setAttribute("showFormOnResult", userSearchViewTable.getShowFormOnResult());

                    request.setAttribute("searchVariable", alVariableList);

                    if (bExport) {
                        // Checks the collected results before the table export renders them, and
                        // puts the message on the request when the check fails.
                        DisplaytagExportController dec = new DisplaytagExportController(oMessage);
                        DisplaytagExportController.DisplaytagExportControlResult decRes = dec.control(alResult);
                        if (!decRes.isSuccess()) {
                            request.setAttribute("errorMessage", decRes.getErrorMessage());
                        }
                    }
                    // Value distinctions for the view apply only to page results. A failure there
                    // is logged and does not stop the page from rendering.
                    if (CollectionUtils.isNotEmpty(alResult) && StringUtils.isNotEmpty(sViewId) && !bExport){
                        try {
                            DistinctionUtil.distinguishValues(alResult, sViewId);
                        } catch (Exception e) {
                            log.error(e.getMessage(),e);
                        }
                    }
                    if (!bExport) {
                        // Extra data is resolved for page results from the form's extra entries.
                        ProcessSearchExtras extras = new ProcessSearchExtras();
                        extras.resolve((AdvanceVariableForm[])(advanceSearchForm.get("extra")), alResult, userName);
                    }

                    // Sizes are passed to the view as strings.
                    request.setAttribute("alResult", alResult);
                    request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
                    request.setAttribute("iPageSize", new Integer(iPageSize).toString());

                    // The cache is keyed by session id and uses the view id stored in the session,
                    // not the request parameter. Without a stored view id, the session's cached
                    // entries are dropped.
                    String viewId = (String) session.getAttribute("viewId");
                    if (StringUtils.isNotBlank(viewId)) {
                        // Sort order 1 means descending; any other value means ascending.
                        SortDirection direction
                                = (iSortOrderType == 1) ? SortDirection.DESC : SortDirection.ASC;
                        SequentialViewFilters view = new SequentialViewFilters(
                                new Sorter(sSortColumnName, direction),
                                searchVariable);
                        // The cache receives the exact page that was shown, together with its
                        // sorter and criteria.
                        sequentialActivityCache.cacheViewResults(session.getId(), Long.parseLong(viewId), view, iOffset, iPageSize, alResult);
                    } else {
                        sequentialActivityCache.invalidate(session.getId());
                    }
                    
                    // Wyliczanie ostatniej strony wyników
                    int lastPageNo = (int) Math.ceil((double)iMaxPageSize/iPageSize);
                    // For example, 45 results at 20 per page give ceil(2.25) = 3. No results give
                    // 0, which is raised to 1 so that page 1 is always valid.
                    lastPageNo = lastPageNo > 0 ? lastPageNo : 1;
                    
                    // Jeśli numer strony jest za duży
                    if (iPageNr > lastPageNo) {	
                    	// A page past the end redirects to the last page; for example, page 5 of 3
                    	// goes to page 3.
                    	return new ActionForward("AdvanceProcessSearch.do?viewId="+sViewId+"&"+pageNr+"="+lastPageNo+"&source=displaytag", true);	
                    }

                    // The menu is built from the final count and the search type decided above.
                    request.setAttribute("menu", generateMenu(userName, sViewId, searchVariable, iMaxPageSize, bActivitiesSearch));

                    // These values are read back by the next request, such as the sort fallback
                    // above, and cleared by a filter request.
                    session.setAttribute("iAmount", new Integer(iMaxPageSize).toString());
                    session.setAttribute("iOffset", iOffset);
                    session.setAttribute("iSortOrderType", iSortOrderType);
                    session.setAttribute("sSortColumnName", sSortColumnName);
                    session.setAttribute("advanceSearchBean", advanceSearchForm);

                }
            }

            Date dt4 = new Date();
            // Only requests that reach this point are timed; POST redirects and direct exports
            // return earlier.
            performanceLog.debug("|AdavanceProcessSearch|" + userName + "|" + sView_Name + "|"
                    + (dt4.getTime() - dt.getTime()) + "|");

            Object auditDeleteSuccess = request.getAttribute("auditDeleteSuccess");
            // auditSuccess is false only when an earlier step stored a false auditDeleteSuccess.
            if (deleteActionFail(auditDeleteSuccess)) {
                request.setAttribute("auditSuccess", false);
            } else {
                request.setAttribute("auditSuccess", true);
            }

            return mapping.findForward("showResult");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure during the search, including a missing session, sends the user back to
            // the search form.
            return mapping.findForward("showSearchForm");
        }
    }

    /**
     * True only when the attribute is present and false; when set, the attribute must be a Boolean
     * for the cast to work.
     */
    private boolean deleteActionFail(Object auditDeleteSuccess) {
        return auditDeleteSuccess != null && !(boolean) auditDeleteSuccess;
    }

    /**
     * Asks for the delete right on the process by its id. A null process gives -1, which the
     * caller does not treat as granted.
     */
    private int checkProcessRights(String userName, WorkflowProcess proc) throws SQLException {
        if(proc != null) {
            return Authorization.checkRight("system.workflow.processes.delete." + proc.getId(), userName, false, false);
        } else {
            return -1;
        }
    }

    /**
     * Saves the search section in the SectionHolder before applying the menu conditions to it, so
     * the items shown depend on the view, search type, query and result count.
     */
    private List<MenuItem> generateMenu(String user, String viewId, AdvanceVariableForm[] form, int count, boolean activitiesSearch) {
        SearchQuery query = activitiesSearch ? new ActivitySearchQuery(user, form) : new ProcessSearchQuery(user, form);
        SearchResultActionSection.SearchType type = activitiesSearch ? SearchResultActionSection.SearchType.ACTIVITY
                : SearchResultActionSection.SearchType.PROCESS;
        SearchResultActionSection section = new SearchResultActionSection(viewId, type, query, count);
        sectionHolder.save(section);

        return webFragmentsManager
                .getMenu("system.search.result.menu")
                .applyConditions(section)
                .getItems();
    }


    /**
     * Writes all matching results as an XLSX file straight to the response and returns the number
     * of data rows written, which feeds the audit entry.
     */
    private int doExcelExport(AdvanceVariableForm[] searchVariable, String userName, int iSortOrderType,
            String sSortColumnName, boolean checkRights, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DBManagement dbm = null;
        ArrayList<AdvanceSearchResult> results = null;

        SXSSFWorkbook wb = null;
        Sheet sheet = null;
        Row row = null;
        Cell cell = null;
        CellStyle headerStyle = null;
        Font bold = null;
        CellStyle dateCellStyle = null;
        CellStyle leftAlignment = null;

        int iIterations = 0;
        // Number of rows requested per search call, taken from the system settings.
        Integer packSize = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT).intValue();
        int offset = 0;
        int rowNum = 0;
        int colNum = 0;
        boolean checkTextAsNumber = false;

        int noOfColumns = 0;
        int resultsCount = 0;

        ServletOutputStream os = null;

        try {
            dbm = new DBManagement();
            // The streaming workbook keeps 200 rows in memory and writes older rows to compressed
            // temporary files, so a large export does not hold every row at once.
            wb =  new SXSSFWorkbook(200);
            wb.setCompressTempFiles(true);

            sheet = wb.createSheet("-");
            headerStyle = wb.createCellStyle();
            headerStyle.setFillPattern(CellStyle.FINE_DOTS);
            headerStyle.setFillBackgroundColor(IndexedColors.BLUE_GREY.getIndex());
            bold = wb.createFont();
            bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
            bold.setColor(IndexedColors.WHITE.getIndex());
            headerStyle.setFont(bold);

            Vector<String> vCountQuery = new Vector<String>();
            // The first pack also supplies the header: the Lp. numbering column followed by the
            // view names of the first result's variables.
            results = dbm.AdavanceProcessSearch(
                    searchVariable,
                    userName,
                    packSize,
                    offset,
                    iSortOrderType,
                    sSortColumnName,
                    vCountQuery,
                    checkRights,
                    true,
                    request,
                    false,
                    false,
                    null);

            row = sheet.createRow(rowNum++);
            cell = row.createCell(colNum++);
            cell.setCellValue(new XSSFRichTextString("Lp."));
            cell.setCellStyle(headerStyle);

            // With no results, the header holds only the numbering column.
            for (AdvanceSearchResult.AdvanceVariable var : results.isEmpty() ? Collections.<AdvanceSearchResult.AdvanceVariable>emptyList() : results.get(0).getAlVariables()) {
                cell = row.createCell(colNum++);
                cell.setCellValue(new XSSFRichTextString(var.getViewname()));
                cell.setCellStyle(headerStyle);
            }

            // getLastCellNum is one past the last cell index, which equals the number of header
            // columns.
            noOfColumns = row.getLastCellNum();

            if (results != null) {
                CreationHelper createHelper = wb.getCreationHelper();
                dateCellStyle = wb.createCellStyle();
                dateCellStyle.setDataFormat(
                    createHelper.createDataFormat().getFormat("yyyy-MM-dd hh-mm-ss"));
                // A system setting decides whether plain text that looks numeric is written as a
                // number.
                checkTextAsNumber = SystemProperties.getBoolean(DefinedSystemParameter.CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT);
                leftAlignment = wb.createCellStyle();
                leftAlignment.setAlignment(CellStyle.ALIGN_LEFT);

                // Each pass writes one pack and fetches the next at iterations times pack size,
                // stopping at the first empty pack. For example, with pack size 1000 and 2500
                // results, passes read offsets 0, 1000 and 2000, and the fetch at 3000 comes back
                // empty.
                while (results != null && results.size() > 0) {
                    resultsCount += results.size();
                    log.info("Iteracja: " + ++iIterations + " - wyniki od lp: " + (1 + offset) + " do lp: " + (offset + results.size()));
                    for (AdvanceSearchResult result : results) {
                        row = sheet.createRow(rowNum++);
                        colNum = 0;
                        cell = row.createCell(colNum++);
                        // rowNum has already moved past this row, so rowNum - 1 numbers the data
                        // rows from 1 under the header.
                        cell.setCellValue(rowNum - 1);

                        for (AdvanceSearchResult.AdvanceVariable var : result.getAlVariables()) {
                            cell = row.createCell(colNum++);
                            writeCell(dateCellStyle, checkTextAsNumber, leftAlignment, var.getDisplayValue(), var.getType(), cell);
                        }
                    }
                    offset = iIterations * packSize;
                    results = dbm.AdavanceProcessSearch(
                                        searchVariable,
                                        userName,
                                        packSize,
                                        offset,
                                        iSortOrderType,
                                        sSortColumnName,
                                        vCountQuery,
                                        checkRights,
                                        true,
                                        request,
                                        false,
                                        false,
                                        null);
                }
            }


            // Columns are sized to their content only after all rows have been written.
            for (int i = 0; i <= noOfColumns; i++) {
                sheet.autoSizeColumn(i);
            }

            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
            response.addHeader("6578706f7274", "true");

            // The whole workbook is written in one go, after all packs have been read.
            os = response.getOutputStream();
            wb.write(os);
            os.flush();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // The stream is closed and the workbook's temporary files are disposed of even when
            // writing failed; errors here are logged and rethrown.
            try {
                if (os != null) {
                    os.close();
                }

                if (wb != null) {
                    wb.dispose();
                    wb.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw e;
            }
        }
        return resultsCount;
    }

    /**
     * Float and integer values are always tried as numbers, and date values are parsed with the
     * export pattern. Other text becomes a number only when the setting is on and the text looks
     * numeric. Every non-number cell is left-aligned, except parsed dates.
     */
    private void writeCell(CellStyle dateCellStyle, boolean checkTextAsNumber,
            CellStyle leftAlignment, String value, String type, Cell cell) {
        if (!type.equalsIgnoreCase("float") && !type.equalsIgnoreCase("integer")) {
            if (type.equalsIgnoreCase("date") && StringUtils.isNotBlank(value)) {
                try {
                    // The value must match year-month-day followed by hour-minute-second, all
                    // separated by hyphens; anything else falls back to escaped text.
                    cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").parse(value));
                    cell.setCellStyle(dateCellStyle);
                } catch (Exception e) {
                    cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
                }
            } else {
                if (checkTextAsNumber) {
                    // Commas become dots and spaces are dropped, so "1 234,5" becomes "1234.5".
                    // The 16-character limit applies to the original value, so longer digit
                    // strings stay text.
                    String replacedValue = value.replace(",", ".").replace(" ", "");
                    if (NumberUtils.isNumber(replacedValue) && replacedValue.matches("^-?[0-9.]+") && value.length() <= 16) {
                        Number num = (Number) getNumberClassObject(replacedValue);
                        cell.setCellValue(num.doubleValue());
                    } else {
                        cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
                    }
                } else {
                    cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
                }
                cell.setCellStyle(leftAlignment);
            }
        } else {
            try {
                // For example, "12,50" becomes "12.50" and is stored as 12.5. If nothing parses,
                // the String returned by getNumberClassObject fails the Number cast, and the value
                // is written as text.
                value = value.replace(",", ".").replace(" ", "");
                Number num = (Number) getNumberClassObject(value);
                cell.setCellValue(num.doubleValue());
            } catch (Exception e) {
                cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
            }
        }
    }

    /**
     * Returns null for null input. Otherwise it trims the value, then turns tabs into four spaces
     * and carriage returns into single spaces. escapeJava exposes these characters as
     * two-character sequences that can be replaced, and unescapeJava then restores every other
     * character, so a tab between a and b becomes four spaces.
     */
    private String escapeExcelColumnValue(Object rawValue) {
        if (rawValue == null)
         {
            return null;
        }
        String returnString = ObjectUtils.toString(rawValue);
        returnString = StringEscapeUtils.escapeJava(StringUtils.trimToEmpty(returnString));
        returnString = StringUtils.replace(StringUtils.trim(returnString), "\\t", "    ");
        returnString = StringUtils.replace(StringUtils.trim(returnString), "\\r", " ");
        returnString = StringEscapeUtils.unescapeJava(returnString);

        return returnString;
    }

    /**
     * Tries the narrowest type first: "42" gives an Integer, "3000000000" a Long and "1.5" a
     * Double. Input that no parser accepts is returned unchanged as a String.
     */
    private Object getNumberClassObject(String sTest) {
        try {
            Integer.parseInt(sTest);
            return new Integer(sTest);
        } catch (NumberFormatException nfe1) {
            try {
                Long.parseLong(sTest);
                return new Long(sTest);
            } catch (NumberFormatException nfe2) {
                try {
                    Double.parseDouble(sTest);
                    return new Double(sTest);
                } catch (NumberFormatException nfe3) {
                    try {
                        Float.parseFloat(sTest);
                        return new Float(sTest);
                    } catch (NumberFormatException nfe4) {
                        return sTest;
                    }
                }

            }

        }
    }

    /**
     * Builds the whole CSV in memory, with a header line and then one line per result, and writes
     * it as UTF-8 after a byte order mark.
     */
    private void doCsvExport(AdvanceVariableForm[] searchVariable, String userName, int iSortOrderType,
            String sSortColumnName, boolean checkRights, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DBManagement dbm = null;
        ArrayList<AdvanceSearchResult> results = null;

        int iSize = 0;
        int iIterations = 0;
        int offset = 0;
        // Same pack size setting as the Excel export and the table export.
        int iPackSize = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT).intValue();
        int rowNum = 0;

        StringBuffer stringBuffer = new StringBuffer();
        ServletOutputStream os = null;
        String coma = ",";
        // Line breaks follow the server platform's separator.
        String enter = System.getProperty("line.separator");
        List<String> line = new ArrayList<String>();

        try {
            dbm = new DBManagement();

            Vector<String> vCountQuery = new Vector<String>();
            // The first pack starts at offset 0; later packs use iterations times pack size until
            // an empty pack comes back.
            results = dbm.AdavanceProcessSearch(searchVariable, userName, iPackSize, 0, iSortOrderType, sSortColumnName, vCountQuery, checkRights, true, request, false, false, null);
            iSize = results.size();
            log.info("Ilosc wynikow: " + iSize);

            if (results != null) {
                // The header is Lp. followed by the view names of the first result's variables;
                // every cell, header included, goes through escapeCsvColumnValue and is quoted.
                line.add(escapeCsvColumnValue("Lp."));

                for (AdvanceSearchResult.AdvanceVariable var : results.isEmpty() ? Collections.<AdvanceSearchResult.AdvanceVariable>emptyList() : results.get(0).getAlVariables()) {
                    line.add(escapeCsvColumnValue(var.getViewname()));
                }
                stringBuffer.append(StringUtils.join(line.toArray(new String[0]), coma));

                while (results != null && results.size() > 0) {
                    log.info("Iteracja: " + ++iIterations + " - wyniki od lp: " + (1 + offset) + " do lp: " + (offset + results.size()));
                    for (AdvanceSearchResult result : results) {
                        stringBuffer.append(enter);
                        line = new ArrayList<String>();
                        ++rowNum;
                        // Row numbers run from 1 and continue across all packs.
                        line.add(escapeCsvColumnValue(String.valueOf(rowNum)));

                        for (AdvanceSearchResult.AdvanceVariable var : result.getAlVariables()) {
                            line.add(escapeCsvColumnValue(var.getDisplayValue()));
                        }
                        stringBuffer.append(StringUtils.join(line.toArray(new String[0]), coma));
                    }
                    // For example, after the second pass with pack size 500, the next fetch starts
                    // at offset 1000.
                    offset = iIterations * iPackSize;
                    results = dbm.AdavanceProcessSearch(searchVariable, userName, iPackSize, offset, iSortOrderType, sSortColumnName, vCountQuery, checkRights, true, request, false, false, null);
                }
            }

            response.setContentType("text/csv; charset=UTF-8");
            response.addHeader("Content-Disposition", "attachment; filename=\"eksport.csv\"");
            response.addHeader("6578706f7274", "true");

            os = response.getOutputStream();
            // UTF-8 BOM
            os.write(0xEF);
            os.write(0xBB);
            os.write(0xBF);
            // The text is encoded as UTF-8 to match both the declared charset and the byte order
            // mark written before it.
            IOUtils.write(stringBuffer.toString().getBytes("UTF-8"), os);
            os.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Always returns a quoted field, and null becomes an empty quoted field. Carriage returns are
     * removed and line feeds become spaces before trimming. Embedded quotes are doubled when the
     * value contains a comma or a quote, so a,"b" becomes "a,""b""".
     */
    private String escapeCsvColumnValue(String value) {
        if (value == null) {
            return "\"\"";
        }
        value = value.replaceAll("\r", "");
        value = value.replaceAll("\n", " ");
        value = StringUtils.trim(value);

        if (!StringUtils.containsNone(value, new char[] {'\n', ',', '"'})) {
            return "\"" + StringUtils.replace(value, "\"", "\"\"") + "\"";
        } else {
            return "\"" + value + "\"";
        }
    }


    /**
     * Opens one connection and loads the user's groups, the user's rights and each group's rights.
     * It then keeps, in their original order, the process types whose view right check returns 0.
     * The connection is closed on every path.
     */
    private List<ProcesType> filterUnauthorizedProcesses(List<ProcesType> processes, String username) throws SQLException {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();

            List<String> userGroups = Authorization.GetGroups(connection, username);
            List<ProcesType> authorized = new ArrayList<>();
            Map<String, Right> userRights = Authorization.getResourceRights(connection, username, false);
            List<Map<String, Right>> groupRights = new ArrayList<>();
            // Group rights are loaded with the group flag set to true, while the user's own rights
            // use false.
            for (String group : userGroups) {
                groupRights.add(Authorization.getResourceRights(connection, group, true));
            }
            for (ProcesType process : processes) {
                // The right name is the view level followed by the process type id.
                String level = "System.Workflow.Processes.view." + process.getSProcTypeId();
                // The check combines the user's own rights with those of all the user's groups.
                if (Authorization.checkRight(level, userRights, groupRights) == 0) {
                    authorized.add(process);
                }
            }
            return authorized;
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
