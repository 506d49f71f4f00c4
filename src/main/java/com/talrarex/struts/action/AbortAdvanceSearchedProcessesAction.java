/*
 * Aborts every workflow process matched by the user's saved advanced search, then re-runs that
 * search to render the page. The criteria come from the session bean "advanceSearchBean", overlaid
 * with posted variables when the request comes from the filter form. DBManagement counts the
 * matches, and the action aborts only when that count equals the "amount" parameter, going through
 * Shark's execution administration. The outcome reaches AdvanceProcessSearchAction only through
 * the session attributes "processaction" and "message".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class AbortAdvanceSearchedProcessesAction extends Action {

    public static Logger log = Logger.getLogger(AbortAdvanceSearchedProcessesAction.class);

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
        log.debug("******************************AbortAdvanceSearchedProcessesAction********************");
        // getSession(false) never creates a session, so a request without one, or without a
        // "username" attribute, goes to the "welcome" forward before any search runs.
        HttpSession session = request.getSession(false);
        I18N oMessage = new I18N(request);
        try {
            DynaActionForm advanceSearchForm = (DynaActionForm) form;
            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("welcome");
            }
            String userName = (String) session.getAttribute("username");
            // The number of matches the client posted, compared with a fresh count below; a
            // missing or non-numeric value makes Integer.parseInt throw, which ends in the generic
            // error message from the outer catch.
            String amount = request.getParameter("amount");

            DynaActionForm sessionForm = null;
            ArrayList alVariableList = null;
            sessionForm = (DynaActionForm) session.getAttribute("advanceSearchBean");
            // Without a saved search bean nothing is aborted and no message is set; control goes
            // straight to the search action at the end.
            if (sessionForm != null) {
                String sFilter = request.getParameter("source");
                // For filter-form requests, each posted variable that has a name replaces every
                // saved variable with the same name, compared ignoring case, and is marked active
                // "on". Saved variables with no posted counterpart keep their values, and the
                // session bean's array, with the replacements, serves as the form from here on.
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
                // The scan stops at the first null slot: for [a, b, null, c] only a and b are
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
                // vCountQuery is passed in empty and its first element is read back as the count
                // query, but only when the search returned a list; a null result counts as zero
                // matches.
                ArrayList alResult = dbm.AdavanceProcessSearch(searchVariable, userName, 0, 0, 0, "", vCountQuery, true, request, null);
                if (alResult != null) {
                    String sCountQuery = ((String) vCountQuery.get(0));
                    iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName, sCountQuery);
                } else {
                    iMaxPageSize = 0;
                }
                if (iMaxPageSize == 0) {
                    session.setAttribute("processaction", "error");
                    session.setAttribute("message", oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else if (iMaxPageSize != Integer.parseInt(amount)) {
                    session.setAttribute("processaction", "error");
                    session.setAttribute("message", oMessage.getString("Wykryto_tryb_wielooknowy") + " " + oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else {
                    int iCnt = 0;
                    int iCntErr = 0;
                    for (int i = 0; i < alResult.size(); i++) {
                        AdvanceSearchResult result = (AdvanceSearchResult) alResult.get(i);
                        String sProcessId = result.getProcessId();
                        try {
                            WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(sProcessId);
                            log.debug("Deleting process:" + sProcessId);
                            // Only processes whose state begins with "open" are aborted and
                            // counted; the others are skipped and counted neither as aborted nor
                            // as failed.
                            if (wfProcess.state().startsWith("open")) {
                                log.debug("Aborting process.");
                                wfProcess.abort();
                                iCnt++;
                            }
                        } catch (Exception e) {
                            iCntErr++;
                            log.warn("Can't abort processes." + e.getLocalizedMessage());
                        }
                    }
                    // The outcome is "success" even when some aborts failed; the message then adds
                    // the failure count after the aborted count, e.g. 8 aborted and 2 failed.
                    session.setAttribute("processaction", "success");
                    if (iCntErr == 0) {
                        session.setAttribute("message", "" + MessageHelper.getMessage("Liczba_anulowanych_procesow") + ": " + iCnt);
                    } else {
                        String msg = MessageHelper.getMessage("Liczba_anulowanych_procesow") + ": " + iCnt + " " + MessageHelper.getMessage("Nie_mozna_anulowac") + ": " + iCntErr;
                        session.setAttribute("message", "" + msg);
                    }

                    request.setAttribute("auditSuccess", true);
                }
            }
        } catch (Exception e) {
            log.error("Exception:" + e.getLocalizedMessage());
            session.setAttribute("processaction", "error");
            session.setAttribute("message", "" + MessageHelper.getMessage("Wystapil_blad_podczas_anulowania_procesow"));
        }
        // Every path past the login check ends here, including the error and no-bean cases, and
        // the search action's forward is what this action returns.
        AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
        return advanceProcessSearchAction.execute(mapping, form, request, response);
    }
}
