/*
 * Finds one archived document from request parameters and passes its file id to ShowFileAction to
 * send. "type" is "link" (a document set) or "docclass"; "object" and "index" are ids, and when
 * missing they are looked up from "objectName" and "indexName". The object must be resolved first,
 * because the index name is looked up inside it. A link searches each document class its link
 * index connects to, while a doc class is searched directly. In both cases the first file id found
 * is base64-encoded into a new ShowFileAction, whose execute produces the response.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDocumentFromArchiveAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(ShowDocumentFromArchiveAction.class);


	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
	) throws Exception {
		String sSearchType = request.getParameter("type");
		String sSearchObject = request.getParameter("object");
		String sSearchIndexId = request.getParameter("index");
		String sSearchObjectValue = request.getParameter("value");

		DBManagement dbm = new DBManagement();

		// Name lookup happens only when no object id is given. If the type matches neither "link"
		// nor "docclass", sSearchObject stays null.
		if( sSearchObject == null ) {

			String sSearchObjectName = request.getParameter("objectName");

			if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("link") == 0) ){
				LinkTable link = dbm.getLinkByName(sSearchObjectName);
				if (link == null) {
					log.error("Document set [{}] does not exist. Cannot show document.", sSearchObjectName);
					// Returning null means Struts forwards nowhere and the response is left as it
					// stands.
					return null;
				}
				sSearchObject = link.getId().toString();
			}

			if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("docclass") == 0) ){
				DocClassTable docclass = dbm.getDocClassByName(sSearchObjectName);
				if (docclass == null) {
					log.error("Document class [{}] does not exist. Cannot show document.", sSearchObjectName);
					return null;
				}
				sSearchObject = docclass.getId().toString();
			}
		}
		// Uses the object id resolved just above, so this block must follow the object lookup.
		if( sSearchIndexId == null ) {
			String sSearchObjectName = request.getParameter("indexName");

			if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("link") == 0) ){
				LinkIndexTable linkIndex = dbm.getLinkIndexByName(sSearchObject, sSearchObjectName);
				sSearchIndexId = linkIndex.getId().toString();
			}

			if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("docclass") == 0) ){
				IndexTable index = dbm.getIndexByNameInDocClass(sSearchObject,sSearchObjectName);
				sSearchIndexId = index.getId().toString();
			}
		}
		String sFileId = "";
		        if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("link") == 0) ){
			dbm.getLink(sSearchIndexId);
			LinkIndexTable linkIndex = dbm.getLinkIndex(sSearchIndexId);
			if( linkIndex != null ) {
				// Each connection pairs a document class with one of its indexes, and that pair is
				// searched for the given value.
				ArrayList<LinkConnectionTable> alLinkConnection = dbm.getLinkConnectionByLinkIndex(sSearchIndexId);
				for(int i=0;i<alLinkConnection.size();i++) {
					LinkConnectionTable linkConnection = alLinkConnection.get(i);
					Long LDocClassId = linkConnection.getDocClassId();
					Long LIndexId = linkConnection.getIndexId();

					HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
					IndexTable index = DBManagement.getIndex(LIndexId.toString());
					log.debug("sSearchObjectValue :"+sSearchObjectValue);
					hmIndecies.put(index, sSearchObjectValue);
					// The search uses the single index criterion; the other filter arguments are
					// passed empty or zero.
					ArrayList alDocuments = DBManagement.SearchDocClass(
							hmIndecies, LDocClassId.toString(), "", "", "",
							0, 0, 0, 0, 0L);
					if (alDocuments != null) {
						log.debug("Ilo\u015b\u0107 wynik\u00f3w dla class id :"+LDocClassId+" "+alDocuments.size());
					} else {
						log.debug("null dla class id :"+LDocClassId);
					}
					// only the first found document is used
					for (int j = 0; alDocuments != null && j < alDocuments.size(); j++) {
						DocumentData documentData = (DocumentData) alDocuments.get(j);
						long lFileId = documentData.getLFileId();
						sFileId = lFileId+"";
						break;
					}

					// Stops at the first connection that gives a file id, so the order of the
					// connections decides which document is shown.
					if( !Tools.isNullOrEmpty(sFileId)) {
						break;
					}
				}

			}
		}

		// Type matching ignores case, so "DocClass" and "DOCCLASS" also take this branch.
		if( !Tools.isNullOrEmpty(sSearchType) && (sSearchType.compareToIgnoreCase("docclass") == 0) ){
			String sDocClassId = sSearchObject;
			log.debug("sSearchObjectValue :"+sSearchObjectValue);
			HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
			IndexTable index = DBManagement.getIndex(sSearchIndexId);
			log.debug("sSearchObjectValue :"+sSearchObjectValue);
			hmIndecies.put(index, sSearchObjectValue);
			hmIndecies.put(index, sSearchObjectValue);
			ArrayList alDocuments = DBManagement.SearchDocClass(
					hmIndecies, sDocClassId, "", "", "",
					0, 0, 0, 0, 0L);
			if (alDocuments != null) {
				log.debug("Ilo\u015b\u0107 wynik\u00f3w dla class id :"+sDocClassId+" "+alDocuments.size());
			} else {
				log.debug("null dla class id :"+sDocClassId);
			}
			// only the first found document is used
			for (int j = 0; alDocuments != null && j < alDocuments.size(); j++) {
				DocumentData documentData = (DocumentData) alDocuments.get(j);
				long lFileId = documentData.getLFileId();
				sFileId = lFileId+"";
				break;
			}
		}

		// The file id is handed over by setting a field on a fresh instance rather than through
		// the request, so it must be set before execute is called. When nothing matched, sFileId
		// is still empty and is passed on encoded.
		ShowFileAction fileAction = new ShowFileAction();
		fileAction.m_sFileId = Tools.encodeStringBase64(sFileId);
		return fileAction.execute(mapping, form, request, response);
	}
}
