/*
 * Handles a request to remove one index from a document class. After confirming a logged-in
 * session, it runs four usage checks in turn, and any hit clears the delete flag and writes an
 * error message. The index is deleted only if every check passes, and the class's index list is
 * then reloaded for the showNewIndecies view. The checks share the delete flag and the message and
 * messageType request attributes, so a failing protection or association check replaces any
 * message set before it.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkTable;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.persistence.links.LinkDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

/** Akcja usuwająca indeks z klasy dokumentu.
 *
 * Indeks nie jest usuwany, jeśli jest używany w akcji, połączeniu, zabezpieczeniu lub powiązaniu klas dokumentów.
 *
 */
public class DeleteIndexAction extends Action {

	public static Logger log = Logger.getLogger(DeleteIndexAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************DeleteIndexAction********************");

		HttpSession session = request.getSession(false);

		// Without a session, or without a username in it, nothing is read or deleted and the user
		// goes to the welcome forward; getSession(false) avoids creating a session just for this
		// check.
		if (session == null || session.getAttribute("username") == null) {

			return mapping.findForward("welcome");

		} else {

			String docClassId = request.getParameter("docclassId");
			String indexId = request.getParameter("indexId");

			DBManagement dbm = new DBManagement();
			// Starts true and is only ever set to false; each check below that finds a use of the
			// index clears it, and the delete at the end runs only if it is still true.
			boolean delete = true;

			ArrayList<ActionTable> actions = DBManagement
					.GetAllActions(docClassId);
			// The label lets a match in the inner pair loop stop all action scanning, so only the
			// first action using the index is named in the message.
			actionsLoop:
			for (ActionTable action : actions) {

				// Parsed as key=value pairs joined by &, where a key is compared with the index
				// id; actions of type runScript are skipped, as are actions with no value here.
				String indexMapping = action.getActionValue2();

				if (indexMapping != null
						&& !action.getActionType().equals("runScript")) { //sprawdzanie czy indeks nie jest uzywany w akcji
					String indexValuePairs[] = indexMapping.split("&");
					for (String pair : indexValuePairs) {
						// Only pairs that split into exactly two parts are checked. For indexId 7
						// and mapping 5=a&7=x, the pair 7=x gives [7, x] and matches. The pair 7=
						// gives just [7], because split drops trailing empty strings, and a=b=c
						// gives three parts; both are skipped.
						String[] pairValues = pair.split("=");
						if (pairValues.length == 2) {
							if (pairValues[0].equals(indexId)) {// lista z wartosciami pary
								delete = false;

								log.debug(String
										.format("Indeks id:%s występuje w akcji o nazwie: %s. Nie można go usunąć.",indexId,action.getActionName()));

								I18N i18n = new I18N(LocaleContextHolder.getLocale());
								request.setAttribute("message", i18n.getString("Nie_mozesz_usunac_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}", new Object[]{action.getActionName()}));
								request.setAttribute("messageType", "error");
								break actionsLoop;
							}
						}
					}
				}
			}

			// Runs only when no action uses the index, so when both would match, the action
			// message is the one kept.
			if (delete) {
				List<LinkConnectionTable> connections = dbm.getLinkConnectionByDocumentClassIndex(indexId);
				if (!(connections == null || connections.isEmpty() )) {
					// Only the first connection is looked at, to name its link in the message; any
					// further connections are not inspected.
					LinkConnectionTable connection = connections.get(0);
					LinkTable linkTable = LinkDAO.getLink(connection.getLinkId().toString());
					delete = false;
					request.setAttribute("message", MessageHelper.getMessage("archive.docclass.index.usedinlinkconnection",new Object[] { linkTable.getLinkName() }));
					request.setAttribute("messageType",
							"error");
				}
			}

			// Unlike the link check, this check and the association check run even after an
			// earlier check failed. Their messages therefore replace one set before them.
			DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
			List<DocumentProtection> protections = dps.getDocumentProtection(Long.valueOf(docClassId));
			// User ids of the class's protections whose condition refers to this index; a
			// non-empty list blocks deletion and is shown comma-separated.
			List<String> resourcesUsingIndex = getResourcesUsingIndex(protections, indexId);
			if (resourcesUsingIndex.size() > 0) {
				delete = false;
				request.setAttribute("message", MessageHelper.getMessage("documentclass.index.delete.protectionsUsageText",
						new Object[] { StringUtils.collectionToCommaDelimitedString(resourcesUsingIndex) }));
				request.setAttribute("messageType", "error");
			}

			if (isAssociatedIndex(indexId)) {
				delete = false;
				request.setAttribute("message", MessageHelper.getMessage("documentclass.index.delete.associatedIndexesText"));
				request.setAttribute("messageType", "error");
			}

			// auditSuccess and the success message are set only when the delete actually runs.
			if (delete) {
				dbm.deleteIndex(indexId);

				request.setAttribute("auditSuccess", true);
				request.setAttribute("message",
						MessageHelper.getMessage("Indeks_zostal_usuniety"));
				request.setAttribute("messageType", "success");
			}

			// Runs whatever the outcome, so the view always gets the class's current index list
			// along with the success or error message.
			IndeciesAction indeciesAction = new IndeciesAction();
			ArrayList alIndecies = indeciesAction.GetIndecies(request, docClassId);
			request.setAttribute("alIndecies", alIndecies);

			return mapping.findForward("showNewIndecies");
		}
	}

	/**
	 * Returns true if any association returned by getAll links this index as parent or child. The
	 * service is fetched and queried inside a Hibernate transaction opened by TransactionWrapper.
	 * indexId must parse as a long, or Long.valueOf throws.
	 */
	private boolean isAssociatedIndex(String indexId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DocumentClassAssociationService documentClassAssociationService = SpringContext
					.getBean(DocumentClassAssociationService.class);
			return documentClassAssociationService.getAll().stream().anyMatch(association -> {
				return association.getAssociatedIndexes().stream().anyMatch(associatedIndexes -> {
					return associatedIndexes.getChildIndex().getId().equals(Long.valueOf(indexId))
							|| associatedIndexes.getParentIndex().getId().equals(Long.valueOf(indexId));
				});
			});
		});
	}

	/**
	 * Keeps protections whose condition is non-empty and either equals the column name built for
	 * this index or gives back this index id when parsed by DocClassProtectionHelper, then maps
	 * them to their user ids. Empty or null conditions never match.
	 */
	private List<String> getResourcesUsingIndex(List<DocumentProtection> protections, String indexId) {
		return protections.stream().filter(protection ->
		{
			if(    StringUtils.isEmpty(protection.getCondition())  )
			{
				return false;
			} else if (protection.getCondition().equals( AddDocClassProtectionAction.DocClassProtectionHelper.getIndexColumnName(indexId))  )
			{
				return true;
			}else if(indexId.equals(AddDocClassProtectionAction.DocClassProtectionHelper.getIndexFromCondition(protection.getCondition())))
			{
				return true;
			}
			return false;
		}).map(DocumentProtection::getUserId).collect(Collectors.toList());
	}
}
