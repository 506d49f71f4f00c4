/*
 * Deletes a Shark workflow process chosen by the ProcessId parameter after checking the user's
 * delete right on its process definition. It then hands the same request to
 * AdvanceProcessSearchAction and returns that action's forward. On success, on missing rights and
 * on any exception, it stores outcome text in the processaction and message session attributes. In
 * each of those cases it also puts an AUDIT_DELETE_PROCESS record in the request's audit
 * attribute.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class DeleteProcessAction extends Action {

	public static Logger log = Logger.getLogger(DeleteProcessAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************DeleteProcessAction********************");

		HttpSession session = request.getSession(false);
		// Declared outside the try so the catch block can name the process; it stays empty if the
		// failure happens before the name is resolved.
		String sRealProcessName = "";
		String sProcessName = "";
		try {
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");

			} else {

				String processId = request.getParameter("ProcessId");
				String userName = (String) session.getAttribute("username");
				// The definition id feeds both the rights key and the package lookup used for the
				// audit.
				String processDefId = SharkFunctions
						.getProcessDefId(processId);

				if (hasRights(processDefId, userName)) { // Sprawdzanie uprawnien
					WfProcess wfProcess = SharkUtils
							.getExecutionAdministration().getProcess(processId);
					// The name is read and translated before deleteProcess runs, so the success
					// message and the audit parameters can still use it.
					sProcessName = wfProcess.name();
					I18Nxpdl xpdl = new I18Nxpdl(request);
					sRealProcessName = LanguageUtils.getProcessName(xpdl,
							sProcessName, processDefId);
					ProcessService ps = ServiceFactory.getProcessService();
					ps.deleteProcess(processId);
					session.setAttribute("processaction", "success");
					session.setAttribute("message", MessageHelper
							.getMessage("Proces")
							+ " "
							+ sRealProcessName
							+ " "
							+ MessageHelper.getMessage("zostal_usuniety"));

					// Package id, definition id and translated name make up the parameters of the
					// success audit record.
					String packageId = XpdlPackageManager.getInstance()
							.getPackageIdByProcessDefinitionId(processDefId);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("processId", processDefId);
					params.put("package_name", packageId);
					params.put("process_name", sRealProcessName);

					request.setAttribute("audit",
							AuditBuilder.getInstance()
									.type(AuditTypes.AUDIT_DELETE_PROCESS)
									.success(true).params(params).build());

				} else {
					// Nothing is deleted on this path; the same missing-rights text goes into the
					// session message and, as ERROR_MESSAGE, into the failed audit record.
					session.setAttribute("processaction", "error");
					session.setAttribute("message", MessageHelper
							.getMessage("Brak_uprawnien_aby_usunac_proces"));


					Map<String, Object> params = new HashMap<String, Object>();
					params.put("ERROR_MESSAGE", MessageHelper.getMessage("Brak_uprawnien_aby_usunac_proces"));
					request.setAttribute("audit",
							AuditBuilder.getInstance()
									.type(AuditTypes.AUDIT_DELETE_PROCESS)
									.success(false).params(params).build());

					log.debug("Nie można usunąć procesu z powodu braku uprawnień użytkownika");
				}
			}
		} catch (Exception e) {
			// Any exception from the lookup, rights check, deletion or audit building lands here.
			// The message joins the translated failure text, the process name if it is already
			// known, and the exception's localized message.
			log.warn("Exception:" + e.getLocalizedMessage());
			session.setAttribute("processaction", "error");
                        session.setAttribute( "message", ""+MessageHelper.getMessage("Blad_usuwania_procesu") +" "+ sRealProcessName+ ". "+MessageHelper.getMessage("Przyczyna") +":" + e.getLocalizedMessage());



			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ERROR_MESSAGE", e.getLocalizedMessage());
			request.setAttribute("audit",
					AuditBuilder.getInstance()
							.type(AuditTypes.AUDIT_DELETE_PROCESS)
							.success(false).params(params).build());
		}

		// Reached on every path past the login check, including after an exception, so the search
		// results are shown whatever happened to the deletion.
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return (advanceProcessSearchAction.execute(mapping, form, request,
				response));

	}

	/**
	 * Builds the right key by appending the definition id to system.workflow.processes.delete., so
	 * definition X gives system.workflow.processes.delete.X. A negative result from checkRight
	 * means no right, and zero or above means allowed. An SQLException propagates to the caller's
	 * catch block.
	 */
	private boolean hasRights(String processDefId, String userName)
			throws SQLException {
		int userRights = Authorization.checkRight("system.workflow.processes.delete."
				+ processDefId, userName, false, false);
		if (userRights < 0) {
			return false;
		} else {
			return true;
		}
	}
}
