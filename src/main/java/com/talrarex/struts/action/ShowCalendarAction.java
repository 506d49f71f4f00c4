/*
 * Shows the workflow calendar page to a logged-in user whose calendar right check returns 0 or 1,
 * and sends every other request, or any failure, to "welcome". A submitted CalendarForm sets the
 * calendar owner and a task-type bitmask in the session; without a form the mask resets to 1 but
 * the earlier owner is kept. The action then gathers the calendar owners the user may see, builds
 * a colour legend for the process types they may view, and decides whether to offer the
 * future-tasks option. Those values go into request and session attributes before forwarding to
 * "showCalendar".
 */
package com.talrarex.struts.action;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.CalendarForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CalendarLegend;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ShowCalendarAction extends Action {
    public static Logger log = Logger.getLogger(ShowCalendarAction.class);

    @Override
	public ActionForward execute(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.debug("******************************ShowCalendarAction********************");
        try {
        	I18Nxpdl xpdl = new I18Nxpdl(request);
            CalendarForm calendarForm = null;
            try {
            	// A failed cast is swallowed and leaves the form null, so the request is handled
            	// like one with no form.
            	calendarForm = (CalendarForm) form;
            } catch (Exception e) {
			}

			// Sprawdzenie uprawnien:
			HttpSession session = request.getSession(false);
			// Passing false to getSession means no session is created here, so a visitor who is
			// not logged in goes back to "welcome".
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
            String sUserName = (String) session.getAttribute("username");
            //sprawdzic czy user ma prawa do zakladki z kalendarzem
            int rights = Authorization.checkRight("system.workflow.calendar",sUserName,false,false);
            // Only results 1 and 0 show the page; any other value skips the block and ends at the
            // "welcome" forward below.
            if(rights == 1 || rights == 0)
            {
                ArrayList procColorList = new ArrayList();

                log.debug("OK1");
                if( calendarForm != null ) {
                    log.debug(calendarForm.getUserName());
                    log.debug(calendarForm.getOpenTask());
                    log.debug(calendarForm.getCloseTask());
                    log.debug(calendarForm.getDeadline());
                    log.debug(calendarForm.getFutureTask());
                    session.setAttribute("CalendarUser", calendarForm.getUserName());
                    // ustawienie bitow wg. rodzaju taczkow:

                    int iTaskMask = 0;
                    if (calendarForm.getOpenTask() != null && calendarForm.getOpenTask()
                            .compareTo("on") == 0) {
                        iTaskMask = 1;
                    }
                    if (calendarForm.getCloseTask() != null && calendarForm.getCloseTask()
                            .compareTo("on") == 0) {
                        iTaskMask += 2;
                    }
                    if (calendarForm.getDeadline() != null && calendarForm.getDeadline()
                            .compareTo("on") == 0) {
                        iTaskMask += 4;
                    }
                    if (calendarForm.getFutureTask() != null && calendarForm.getFutureTask()
                            .compareTo("on") == 0) {
                        iTaskMask += 8;
                    }
                    session.setAttribute("TaskMask", new Integer(iTaskMask));

                } else {
                    // With no form the mask always falls back to open tasks only, while
                    // "CalendarUser" keeps the value from an earlier request.
                    session.setAttribute("TaskMask", new Integer(1));

                }
                log.debug("OK2");
                    String sCalendarUser = (String) session.getAttribute("CalendarUser");
                    log.debug("sCalendarUser:"+sCalendarUser);
                // An unset or empty owner falls back to the logged-in user, so sRealName is looked
                // up for that user.
                if(sCalendarUser == null || sCalendarUser.compareTo("") == 0) 
                    sCalendarUser = sUserName;
                log.debug("sCalendarUser:"+sCalendarUser);
                String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sCalendarUser);
                String showFutureTasksOption = "false";

                // zebranie informacji o kalendarzach:
                List list = new ArrayList();
                list.add(sUserName);

                DBManagement dbm = new DBManagement();

                ArrayList alUserList = dbm.GetUserSharedCalendars(sUserName);

                for(int i=0;i<alUserList.size();i++) {
                    CalendarShareTable calendarShareTable = (CalendarShareTable) alUserList.get(i);
                    
                    list.add(calendarShareTable.getOwnerId());
                }

                EditUserAction editUserAction = new EditUserAction();
                ArrayList alGroupList = editUserAction.GetGroupsForUser(sUserName);
                for(int i=0;i<alGroupList.size();i++) {
                    GroupInfo groupsInfo = (GroupInfo) alGroupList.get(i);

                    ArrayList alGroupUserList = dbm.GetUserSharedCalendars(groupsInfo.getM_sGroupName());


                    for(int j=0;j<alGroupUserList.size();j++) {
                        CalendarShareTable calendarShareTable = (CalendarShareTable) alGroupUserList.get(j);

                        list.add(calendarShareTable.getOwnerId());
                    }
                }

                // Sorted in natural order before it is stored as "userList".
                Collections.sort(list);

                List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
                for(int i=0;i<alProcTypes.size();i++) {
                    ProcesType procType = alProcTypes.get(i);

                    // This uses CheckRight, not the checkRight call above, and only a result of 0
                    // adds a legend entry.
                    if(Authorization.CheckRight("System.Workflow.Processes.view." + procType.getSProcTypeId(), sUserName, false) == 0) {

                        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procType.getSProcTypeId(), procType.getSPackageId());
                        if(wp != null) {
			    String sProcDefName = xpdl.getString(XpdlKey.forPackage(procType.getSPackageId()).forProcess(procType.getSProcTypeId()).getKey());

                            String sColor = "";
                            if(wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")){
                                ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
                                sColor = ea.getVValue();

                            } else {
                                // Processes without a PROCESS_COLOR extended attribute get this
                                // fixed translucent blue.
                                sColor = "rgba(60, 90, 152, 0.3)";
                            }
                            CalendarLegend calLegend = new CalendarLegend(sColor, sProcDefName);
                            procColorList.add(calLegend);
                        }
                    }

                    // Runs for every process type, whatever the view right. One type with an empty
                    // or "true" setting turns the option on; with no process types it stays
                    // "false".
                    String sFutureTasks = dbm.GetProcessData(procType.getSProcTypeId(), "", "futureTasks");
                    if(Tools.isNullOrEmpty(sFutureTasks) || sFutureTasks.equalsIgnoreCase("true")) {
                        showFutureTasksOption = "true";
                    }
                }

                // The legend and real name are request-scoped; the owner, user list and
                // future-tasks flag stay in the session for later requests.
                request.setAttribute("procColorList", procColorList);
                request.setAttribute("userName", sRealName);
                session.setAttribute("calendarUser", sCalendarUser);
                session.setAttribute("userList", list);
                session.setAttribute("showFutureTasksOption", showFutureTasksOption);
                request.setAttribute("activeTab","ShowCalendar.do");

                return mapping.findForward("showCalendar");

            }
            
        } catch (Exception e) {
            // Any exception is only logged and ends at the "welcome" forward.
            log.error(e.getMessage(),e);
        }
        return mapping.findForward("welcome");
    }
}
