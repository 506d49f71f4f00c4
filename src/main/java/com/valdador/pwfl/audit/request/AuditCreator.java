/*
 * Builds an audit record for a web request from the URL category it matched, or returns null when
 * the request should not be audited. createAudit reads the acting user from the existing session's
 * "username" attribute and switches on the AuditUrls value. Most cases map one-to-one to an
 * AuditTypes constant. Others look at the HTTP method or request parameters to choose between
 * types or to skip auditing. isExport filters out displaytag table exports, and
 * getAutoLoginAuditDomainName turns the principal name into a lowercase realm prefix for
 * auto-login records; nothing is kept between calls.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.form.AuditCreatorHandler;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;

/**
 * Stateless handler, so one instance can serve concurrent requests; every decision comes from the
 * request and the URL category passed in.
 */
public class AuditCreator implements AuditCreatorHandler {

	/**
	 * A null return means "write no audit" and happens in three situations: there is no session,
	 * the category falls to the default branch, or a case's parameter or method checks reject the
	 * request.
	 */
	@Override
	public Audit createAudit(HttpServletRequest request, AuditUrls auditUrl) {
		// Only the UPLOAD_FILE case uses the analyzer, but it is created on every call regardless
		// of the category.
		RequestParamsAnalyzer analyzer = new RequestParamsAnalyzer();
		// getSession(false) never creates a session, so a request without one is not audited at
		// all, AUTO_LOGIN included, even though that case takes its user from the principal.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		// userId is null when the attribute is absent, and the Audit is still built with it; a
		// non-String attribute value would make this cast throw ClassCastException.
		String userId = (String) session.getAttribute("username");
		switch (auditUrl) {
		
		case LOGOUT:
			return new Audit(userId, AuditTypes.AUDIT_LOG_OUT);

		case SAVE_ACTIVITY_FORM:
			return new Audit(userId, AuditTypes.AUDIT_SAVE_ACTIVITY);

		case PROCESS_FLOW_ACCEPT_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_ACCEPT_ACTIVITY);

		case ADVANCE_PROCESS_SEARCH:
			// compareTo(...) == 0 is an exact, case-sensitive match on the method name, so POSTs
			// to the advanced search are skipped and other methods such as GET fall through to the
			// export check.
			if (request.getMethod().compareTo("POST") == 0) {
				return null;
			}
			// A displaytag export of the "task" table is not recorded as a search, so downloading
			// results adds no second search entry.
			if (isExport(request, "task")) {
				return null;
			}
			return new Audit(userId, AuditTypes.AUDIT_SEARCH_PROCESSES);

		case PROCESS_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_OPEN_ACTIVITY);

		case SEARCH_DOC_CLASSES:			
			if (isExport(request, "task")) {
				return null;
			}
			// Document class searches render two tables, and an export of either one is skipped.
			if (isExport(request, "group")) {
				return null;
			}
			return new Audit(userId, AuditTypes.AUDIT_SEARCH_DOCCLASS);

		case SEARCH_LINKS:			
			if (isExport(request, "task")) {
				return null;
			}
			return new Audit(userId, AuditTypes.AUDIT_SEARCH_LINK);

		case ADD_USER:
			return new Audit(userId, AuditTypes.AUDIT_ADD_USER);

		case IMPORT_LDAP_USER:
			return new Audit(userId, AuditTypes.AUDIT_IMPORT_USER_FROM_LDAP);

		case CHANGE_USER:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_USER);

		case DELETE_USER:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_USER);

		case SEARCH_USER:
			return new Audit(userId, AuditTypes.AUDIT_SEARCH_USER);

		case ADD_SYSTEM_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_SYSTEM_PROTECTION);

		// Both delete variants record the same audit type, so the audit trail cannot tell them
		// apart.
		case DELETE_SYSTEM_PROTECTION:
		case DELETE_FLAT_SYSTEM_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_SYSTEM_PROTECTION);

		case ADD_DELEGATION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DELEGATION);

		case DELETE_DELEGATION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DELEGATION);

		case ADD_POSITION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_POSITION);

		case CHANGE_POSITION:
			// Absent, empty or whitespace-only roleId means the position itself was edited; any
			// non-blank value means a role is being attached to it.
			final String roleId = request.getParameter("roleId");
			if (StringUtils.isBlank(roleId)) {
				return new Audit(userId, AuditTypes.AUDIT_UPDATE_POSITION);
			}
			return new Audit(userId, AuditTypes.AUDIT_ADD_ROLE_TO_POSITION);

		case DELETE_POSITION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_POSITION);

		case DELETE_ROLE_FROM_POSITION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_ROLE_FROM_POSITION);

		case SEARCH_POSITION:
			return new Audit(userId,AuditTypes.AUDIT_SEARCH_POSITION);

		case ADD_ORG_UNIT:
			return new Audit(userId, AuditTypes.AUDIT_ADD_ORG_UNIT);

		case CHANGE_ORG_UNIT:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_ORG_UNIT);

		case DELETE_ORG_UNIT:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_ORG_UNIT);

		case SEARCH_ORG_UNIT:
			return new Audit(userId, AuditTypes.AUDIT_SEARCH_ORG_UNIT);

		case ADD_DOC_CLASS:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOCCLASS);

		case CHANGE_DOC_CLASS:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_DOCCLASS);

		case DELETE_DOC_CLASS:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOCCLASS);

		case ADD_LINK:
			return new Audit(userId, AuditTypes.AUDIT_ADD_LINK);

		case CHANGE_LINK:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_LINK);

		case DELETE_LINK:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_LINK);

		case ADD_DIRECTORY:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DIRECTORY);

		case DELETE_DIRECTORY:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DIRECTORY);

		case ADD_DEVICE:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DEVICE);

		case DELETE_DEVICE:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DEVICE);

		case ADD_DOMAIN:
			return new Audit(userId, AuditTypes.AUDIT_ADD_LDAP_SERVER);

		case CHANGE_DOMAIN:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_LDAP_SERVER);

		case DELETE_DOMAIN:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_LDAP_SERVER);

		case STATS:
			return new Audit(userId, AuditTypes.AUDIT_STATS);

		case UPLOAD_FILE:
			// The choice depends on whether the multipart body carries a "processKey" part;
			// without it the upload is attributed to the archive.
			if (analyzer.isMultipartEnctypeParamPresent(request, "processKey")) {
				return new Audit(userId, AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS);
			}
			return new Audit(userId, AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE);

		case UPLOAD_FILE_FROM_ARCHIVE:
			return new Audit(userId, AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE);

		case UPLOAD_FILE_FROM_PROCESS:
			return new Audit(userId, AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS);

		case CHECKOUT_FILE_FROM_ARCHIVE:
			return new Audit(userId, AuditTypes.AUDIT_CHECKOUT_FILE_FROM_ARCHIVE);

		case CHECKOUT_FILE_FROM_PROCESS:
			return new Audit(userId, AuditTypes.AUDIT_CHECKOUT_FILE_FROM_PROCESS);

		// This URL is recorded with the same type as an upload from a process.
		case DOCUMENTS_UPLOAD:
			return new Audit(userId, AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS);

		case ADD_NOTIFICATION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_NOTIFICATION);

		case CHANGE_NOTIFICATION:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_NOTIFICATION);

		case DELETE_NOTIFICATION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_NOTIFICATION);

		case ADD_DOCUMENT_TEMPLATE:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOCUMENT_TEMPLATE);

		case DELETE_DOCUMENT_TEMPLATE:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOCUMENT_TEMPLATE);

		case ADD_DOC_CLASS_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX);

		case CHANGE_DOC_CLASS_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX);

		case DELETE_DOC_CLASS_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOC_CLASS_INDEX);

		case USER_NOTIFICATIONS:
			// StringUtils.equals is null-safe, so a missing xaction matches no branch and ends at
			// the null return below.
			final String xaction = request.getParameter("xaction");
			if (StringUtils.equals(xaction, "globalConfig")) {
				String value = request.getParameter("value");
				// A "globalConfig" request whose value is neither "enable" nor "disable" (or is
				// missing) also falls through to the null return.
				if (StringUtils.equals(value, "enable")) {
					return new Audit(userId, AuditTypes.AUDIT_ENABLE_USER_NOTIFICATIONS);
				} else if (StringUtils.equals(value, "disable")) {
					return new Audit(userId, AuditTypes.AUDIT_DISABLE_USER_NOTIFICATIONS);
				}
			} else if (StringUtils.equals(xaction, "update")) {
				return new Audit(userId, AuditTypes.AUDIT_EDIT_USER_NOTIFICATIONS);
			} else if (StringUtils.equals(xaction, "destroy")) {
				return new Audit(userId, AuditTypes.AUDIT_DELETE_USER_NOTIFICATIONS);
			} 
			return null;

		case ADD_DOC_CLASS_ACTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOC_CLASS_ACTION);

		case CHANGE_DOC_CLASS_ACTION:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_DOC_CLASS_ACTION);

		case DELETE_DOC_CLASS_ACTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOC_CLASS_ACTION);

		case ADD_PROCESS_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_PROCESS_PROTECTION);

		case DELETE_PROCESS_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_PROCESS_PROTECTION);

		case INSTALL_MODULE:
			return new Audit(userId, AuditTypes.AUDIT_INSTALL_MODULE);

		case UNINSTALL_MODULE:
			return new Audit(userId, AuditTypes.AUDIT_UNINSTALL_MODULE);

		case ADD_COMMENT_TO_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_ADD_COMMENT_TO_ACTIVITY);

		case DELETE_COMMENT_FROM_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_COMMENT_FROM_ACTIVITY);

		case ADD_GROUP_TO_USER:
			return new Audit(userId, AuditTypes.AUDIT_ADD_GROUP_TO_USER);

		case DELETE_DOCUMENT_FROM_PROCESS:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOCUMENT_FROM_PROCESS);

		case PROCESS_DETAILS:
			return new Audit(userId, AuditTypes.AUDIT_PROCESS_DETAILS);

		case ACTIVITY_DETAILS:
			return new Audit(userId, AuditTypes.AUDIT_ACTIVITY_DETAILS);

		case CHECK_IN_DOCUMENT_FROM_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY);

		case CHECK_IN_DOCUMENT_FROM_ARCHIVE:
			return new Audit(userId, AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ARCHIVE);

		case DELETE_DOCUMENT_FROM_ARCHIVE:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOCUMENT_FROM_ARCHIVE);

		case DELETE_SEARCHED_DOCUMENTS:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_SEARCHED_DOCUMENTS);

		case DEACTIVATE_USER:
			return new Audit(userId, AuditTypes.AUDIT_DEACTIVATE_USER);

		case ACTIVATE_USER:
			return new Audit(userId, AuditTypes.AUDIT_ACTIVATE_USER);

		case EDIT_DEACTIVATED_USER:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_DEACTIVATED_USER);

		case CHANGE_DOCUMENT_INDEXES:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_DOCUMENT_INDEXES);

		case DELETE_PROCESSES:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_PROCESSES);

		case SUSPEND_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_SUSPEND_ACTIVITY);

		case ABORT_ACTIVITY:
			return new Audit(userId, AuditTypes.AUDIT_ABORT_ACTIVITY);

		case SAVE_VIEW:
			return new Audit(userId, AuditTypes.AUDIT_SAVE_VIEW);

		case ACCEPT_MANY_ACTIVITIES:
			return new Audit(userId, AuditTypes.AUDIT_ACCEPT_MANY_ACTIVITIES);

		case ADD_DOCUMENT_VIEW:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOCUMENT_VIEW);

		case CHANGE_DOCUMENT_VIEW:
			final String source = request.getParameter("source");
			// Requests coming from the two edit-view sources are not audited; a request with no
			// source parameter is audited as an edit.
			if (source != null && ((source.compareTo("EditDocumentView") == 0) || (source.compareTo("EditUserDocumentView") == 0))) {
				return null;
			}
			return new Audit(userId, AuditTypes.AUDIT_EDIT_DOCUMENT_VIEW);

		case DELETE_DOCUMENT_VIEW:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOCUMENT_VIEW);

		case RUN_VIEW:
			return new Audit(userId, AuditTypes.AUDIT_RUN_VIEW);

		case SAVE_PROCESS_SETTING:
			return new Audit(userId, AuditTypes.AUDIT_SAVE_PROCESS_SETTINGS);

		case LOAD_LICENSE:
			return new Audit(userId, AuditTypes.AUDIT_LOAD_LICENSE);

		case ADD_DOC_CLASS_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_DOC_CLASS_PROTECTION);

		case CHANGE_DOC_CLASS_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION);

		case DELETE_DOC_CLASS_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_DOC_CLASS_PROTECTION);

		case ADD_LINK_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_ADD_LINK_INDEX);

		case CHANGE_LINK_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_LINK_INDEX);

		case DELETE_LINK_INDEX:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_LINK_INDEX);

		case ADD_LINK_CONNECTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_LINK_CONNECTION);

		case DELETE_LINK_CONNECTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_LINK_CONNECTION);

		case ADD_LINK_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_ADD_LINK_PROTECTION);

		case CHANGE_LINK_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_EDIT_LINK_PROTECTION);

		case DELETE_LINK_PROTECTION:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_LINK_PROTECTION);

		case CHANGE_PASSWORD:
			final String change = request.getParameter("change");
			// Only a request with a non-blank "change" parameter counts as a password change, so
			// other requests to this URL produce no audit.
			if (StringUtils.isNotBlank(change)) {
				return new Audit(userId, AuditTypes.AUDIT_CHANGE_PASSWORD);
			}
			return null;

		case PACKAGE_MANAGEMENT:
			// Unrecognised or missing actionType values produce no audit.
			final String packageAction = request.getParameter("actionType");
			if (StringUtils.equals(packageAction, "loadPackage")) {
				return new Audit(userId, AuditTypes.AUDIT_LOAD_PACKAGE);
			} else if (StringUtils.equals(packageAction, "updatePackage")) {
				return new Audit(userId, AuditTypes.AUDIT_UPDATE_PACKAGE);
			} else if (StringUtils.equals(packageAction, "closePackage")) {
				return new Audit(userId, AuditTypes.AUDIT_CLOSE_PACKAGE);
			} else if (StringUtils.equals(packageAction, "clearPackage")) {
				return new Audit(userId, AuditTypes.AUDIT_CLEAR_PACKAGE);
			}
			return null;

		case ADD_REPORT:
			final String viewIdAddReport = request.getParameter("viewId");
			final String sqlQueryAddReport = request.getParameter("sqlQuery");
			// viewId is checked first, so a request carrying both viewId and sqlQuery is recorded
			// as a view report; with neither, nothing is recorded.
			if (StringUtils.isNotBlank(viewIdAddReport)) {
				return new Audit(userId, AuditTypes.AUDIT_ADD_VIEW_REPORT);
			} else if (StringUtils.isNotBlank(sqlQueryAddReport)) {
				return new Audit(userId, AuditTypes.AUDIT_ADD_SQL_QUERY_REPORT);
			}
			return null;

		case ADD_JASPER_REPORT:
			final String rerpotIdAddJasperReport = request.getParameter("reportId");
			// A blank or missing reportId means a new report is being added; a non-blank reportId
			// means an existing one is being edited.
			if (StringUtils.isBlank(rerpotIdAddJasperReport)) {
				return new Audit(userId, AuditTypes.AUDIT_ADD_JASPER_REPORT);
			}
			return new Audit(userId, AuditTypes.AUDIT_EDIT_JASPER_REPORT);

		case RUN_REPORT:
		// Both run URLs share this logic, which checks in the order viewId, sqlQuery, reportId.
		// For example, viewId="" together with a non-blank sqlQuery skips the first branch and
		// records a SQL query report.
		case RUN_REPORT_SQL:
			final String viewIdRunReport = request.getParameter("viewId");
			final String sqlQueryRunReport = request.getParameter("sqlQuery");
			final String reportIdRunReport = request.getParameter("reportId");
			if (StringUtils.isNotBlank(viewIdRunReport)) {
				return new Audit(userId, AuditTypes.AUDIT_RUN_VIEW_REPORT);
			} else if (StringUtils.isNotBlank(sqlQueryRunReport)) {
				return new Audit(userId, AuditTypes.AUDIT_RUN_SQL_QUERY_REPORT);
			} else if (StringUtils.isNotBlank(reportIdRunReport)) {
				return new Audit(userId, AuditTypes.AUDIT_RUN_JASPER_REPORT);
			}
			return null;

		case RUN_SAVED_REPORT:
			return new Audit(userId, AuditTypes.AUDIT_RUN_SAVED_REPORT);

		case FILTER_REPORT:
			return new Audit(userId, AuditTypes.AUDIT_FILTER_REPORT);

		case ADD_MODULE_RIGHT:
			return new Audit(userId, AuditTypes.AUDIT_ADD_MODULE_RIGHT);

		case DELETE_MODULE_RIGHT:
			return new Audit(userId, AuditTypes.AUDIT_DELETE_MODULE_RIGHT);

		case ADD_SCHEDULED_TASK:
			// Only POST is audited here, so other requests to this URL are not recorded as an add.
			if(request.getMethod().compareTo("POST") == 0) {
			return new Audit(userId, AuditTypes.AUDIT_ADD_SCHEDULED_TASK);
			}
			return null;

		case MANAGE_SCHEDULED_TASK:
			// Only the four listed action values are audited; any other value or a missing one
			// returns null.
			final String scheduledTaskAction = request.getParameter("action");
			if (StringUtils.equals(scheduledTaskAction, "update")) {
				return new Audit(userId, AuditTypes.AUDIT_UPDATE_SCHEDULED_TASK);
			} else if (StringUtils.equals(scheduledTaskAction, "remove")) {
				return new Audit(userId, AuditTypes.AUDIT_DELETE_SCHEDULED_TASK);
			} else if (StringUtils.equals(scheduledTaskAction, "execute")) {
				return new Audit(userId, AuditTypes.AUDIT_MANUAL_RUN_SCHEDULED_TASK);
			} else if (StringUtils.equals(scheduledTaskAction, "cancel")) {
				return new Audit(userId, AuditTypes.AUDIT_STOP_SCHEDULED_TASK);
			}
			return null;

		case INSTALL_PLUGIN:
			return new Audit(userId, AuditTypes.AUDIT_INSTALL_PLUGIN);

		case UPDATE_PLUGIN:
			return new Audit(userId, AuditTypes.AUDIT_UPDATE_PLUGIN);

		case START_PLUGIN:
			return new Audit(userId, AuditTypes.AUDIT_START_PLUGIN);

		case STOP_PLUGIN:
			return new Audit(userId, AuditTypes.AUDIT_STOP_PLUGIN);

		case DELETE_PLUGIN:
			// Only the HTTP DELETE method is audited for this URL; other methods to the same URL
			// return null.
			if(request.getMethod().compareTo("DELETE") == 0) {
			return new Audit(userId, AuditTypes.AUDIT_DELETE_PLUGIN);
			}
			return null;
		
		// The user id comes from the principal's realm and the remote user rather than the
		// session, e.g. "abc/user1", or the remote user alone when the name has no realm.
		// Without a principal nothing is audited.
		case AUTO_LOGIN:
			Principal principal = request.getUserPrincipal();
			if(principal != null) {
				// This is null when the principal name contains no "@" part.
				String domainName = getAutoLoginAuditDomainName(principal);
				// The name comes from getRemoteUser rather than from the principal, and it
				// replaces the session user for this record only.
				String userName = request.getRemoteUser();
				// Without a realm the record carries the remote user alone, which may itself be
				// null if the container reports none.
				userId = domainName == null ? userName : new String(domainName + "/" + userName);
				return new Audit(userId, AuditTypes.AUDIT_AUTO_LOG_IN);
			}
			return null;
			
		case AUTO_LOGOUT:
			// Unlike AUTO_LOGIN, this case uses the session's username.
			return new Audit(userId, AuditTypes.AUDIT_AUTO_LOG_OUT);
			
		case ABORT_PROCESSES:
			return new Audit(userId, AuditTypes.AUDIT_ABORT_PROCESSES);

		// Any category without its own case above is never audited.
		default:
			return null;
		}
	}

	// displaytag marks export requests with an encoded "e" parameter for the given table id
	private boolean isExport(HttpServletRequest request, String paramName){
		// The encoded name depends on the table id, so each table's export flag is read
		// separately.
		String exportType = new ParamEncoder(paramName).encodeParameterName("e");
		String isExport = request.getParameter(exportType);
		
		// Any non-blank value counts as an export; the kind of export requested is not examined.
		if (!StringUtils.isBlank(isExport)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the lowercased first dot-separated label of the text after the first "@", or null
	 * when the name has no usable "@" part.
	 */
	private String getAutoLoginAuditDomainName(Principal principal) {
		// String.split drops trailing empty strings, so "user1@" gives a one-element array and
		// returns null. With "a@b@c" only "b" is used, because only index 1 is read.
		String[] splittedPrincipalName = principal.getName().split("@");
		if (splittedPrincipalName.length < 2) {
			return null;
		}
		int dotPos = splittedPrincipalName[1].indexOf(".");
		if(dotPos != -1) {
			return StringUtils.lowerCase(splittedPrincipalName[1].substring(0, dotPos));
		} else {
			// With no dot the whole realm is lowercased, so "user1@CORP" gives "corp".
			return StringUtils.lowerCase(splittedPrincipalName[1]);
		}
	}
		
}
