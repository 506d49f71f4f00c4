/*
 * Deletes, in one batch, every workflow process matched by the user's saved advanced search, then
 * re-runs that search to render the page. The criteria come from the session bean
 * "advanceSearchBean", overlaid with posted filter variables when the request comes from the
 * filter form. DBManagement supplies both the matching processes and their count, and deletion
 * proceeds only when that count equals the "amount" parameter. The result is collected in message
 * and messageType and written to the session just before control passes to
 * AdvanceProcessSearchAction.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class DeleteAdvanceSearchedProcessesAction extends Action {

    public static Logger log = Logger.getLogger(DeleteAdvanceSearchedProcessesAction.class);

    /**
     * This is the main operating method of the Action class
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form the optional ActionForm bean for this request (if any)
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     * @return ActionForward describing where control should be forwarded
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        log.debug("******************************DeleteAdvanceSearchedProcessesAction********************");
        HttpSession session = request.getSession(false);
        String message = "";
        // This stays "error" unless the batch delete returns normally, so every other exit from
        // the logic below reports an error. That includes the case with no saved search bean,
        // where the message also stays empty.
        String messageType = "error";
        try {
            DynaActionForm advanceSearchForm = (DynaActionForm) form;
            // With no session or no "username", the user goes to "welcome" and no session
            // attributes are written.
            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("welcome");
            }
            String userName = (String) session.getAttribute("username");
            String amount = request.getParameter("amount");

            DynaActionForm sessionForm = null;
            ArrayList alVariableList = null;
            sessionForm = (DynaActionForm) session.getAttribute("advanceSearchBean");
            if (sessionForm != null) {
                String sFilter = request.getParameter("source");
                // For filter-form requests, each posted named variable replaces every saved
                // variable of the same name, compared ignoring case, and is set active "on". The
                // session bean's array, with these replacements, is then used as the search form.
                if (sFilter != null && sFilter.compareToIgnoreCase("filter") == 0) {
                    AdvanceVariableForm searchVariable[] = (AdvanceVariableForm[]) advanceSearchForm.get("variable");
                    AdvanceVariableForm sessionVariable[] = (AdvanceVariableForm[]) sessionForm.get("variable");
                    //znaleść zmienne ze sformularza które zostały po patch i nadpisać ich odpowiedniki. 
                    for (int i = 0; i < searchVariable.length; i++) {
                        if (searchVariable[i] != null
                                && searchVariable[i].getName() != null) {
                            for (int j = 0; j < sessionVariable.length; j++) {
                                if (sessionVariable[j] != null
                                        && sessionVariable[j].getName() != null
                                        && sessionVariable[j].getName().compareToIgnoreCase(searchVariable[i].getName()) == 0) {
                                    Integer iPos = sessionVariable[j].getPosition();
                                    sessionVariable[j] = searchVariable[i];
                                    sessionVariable[j].setActive("on");
                                }
                            }
                        }
                    }
                    advanceSearchForm = sessionForm;
                } else {
                    advanceSearchForm = sessionForm;
                }

                alVariableList = new ArrayList();
                HashMap hmSearchFormVariables = (HashMap) advanceSearchForm.getMap();
                AdvanceVariableForm searchVariable[] = (AdvanceVariableForm[]) advanceSearchForm.get("variable");
                // Scanning stops at the first null slot, so only the leading run of variables is
                // logged and sorted.
                for (int i = 0; i < searchVariable.length; i++) {
                    if (searchVariable[i] != null) {
                        alVariableList.add(searchVariable[i]);
                        log.debug(searchVariable[i].getName() + ", " + searchVariable[i].getActive() + ", "
                                + searchVariable[i].getValue() + ", " + searchVariable[i].getValue2() + ", "
                                + searchVariable[i].getSortType() + ", " + searchVariable[i].getPosition());
                    } else {
                        break;
                    }
                }
                //wysortować zmienne
                AdvanceVariableListComp avc = new AdvanceVariableListComp();
                Collections.sort(alVariableList, avc);
                //rozwiązać problem size == 0 i lepiej to sprawdzać.

                int iMaxPageSize = 0;
                DBManagement dbm = new DBManagement();
                Vector vCountQuery = new Vector();
                List<String> pIds = new ArrayList<>();
                int iCnt = 0;
                String sProcessId;
                ArrayList alResult = dbm.AdavanceProcessSearch(searchVariable, userName, 0, 0, 0, "", vCountQuery, true, request, null);
                // The count query is read from vCountQuery, which the search call received empty;
                // a null search result skips that read and counts as zero matches.
                if (alResult != null) {
                    String sCountQuery = ((String) vCountQuery.get(0));
                    iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName, sCountQuery);
                } else {
                    iMaxPageSize = 0;
                }

                if (iMaxPageSize == 0) {
                    message = MessageHelper.getMessage("Zaden_proces_nie_zostal_usuniety");
                } else if (iMaxPageSize != Integer.parseInt(amount)) {
                    message = MessageHelper.getMessage("Wykryto_tryb_wielooknowy") + " " + MessageHelper.getMessage("Zaden_proces_nie_zostal_usuniety");
                } else {

                    // iCnt ends equal to the number of results, one per process id collected.
                    for (int i = 0; i < alResult.size(); i++) {
                        AdvanceSearchResult result = (AdvanceSearchResult) alResult.get(i);
                        sProcessId = result.getProcessId();
                        pIds.add(sProcessId);
                        iCnt++;
                    }
                    try {
                        // All ids go to the process service in one call, so the outcome is all or
                        // nothing. Success reports iCnt, and any exception reports the delete
                        // error with "auditDeleteSuccess" false and no partial count.
                        ServiceFactory.getProcessService().deleteProcesses(pIds);
                        messageType = "success";
                        message = MessageHelper.getMessage("Liczba_usunietych_procesow") + ": " + iCnt;

                        request.setAttribute("auditSuccess", true);
                    } catch (Exception e) {
                        log.error("Can't delete process." + e.getLocalizedMessage(), e);
                        message = MessageHelper.getMessage("Wystapil_blad_podczas_usuwania_procesow");
                        request.setAttribute("auditDeleteSuccess", false);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Exception:" + e.getLocalizedMessage());
            message = MessageHelper.getMessage("Wystapil_blad_podczas_usuwania_procesow");
            request.setAttribute("auditDeleteSuccess", false);
        }

        // Written after both the normal path and the outer catch, so on every path past the login
        // check the search action finds the outcome in "processaction" and "message".
        session.setAttribute("processaction", messageType);
        session.setAttribute("message", message);

        // The search action runs with the same mapping, form and request, and its forward is what
        // this action returns.
        AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
        return advanceProcessSearchAction.execute(mapping, form, request, response);
    }
}
