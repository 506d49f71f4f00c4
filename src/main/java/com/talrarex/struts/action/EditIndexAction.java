/*
 * Prepares the index edit form. It loads the index named by indexId, converts it to a
 * DocumentClassIndexDto and serializes that to JSON. The JSON is then escaped for use inside a
 * JavaScript string and passed, with docclassId, to the showChangeIndex view.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja służąca do ogarnięcia przekazania informacji do formularza edycji indeksu.
 */
public class EditIndexAction extends Action
{
	/**
	 * Resolved once when the class loads, so the Spring context must be ready by then; the finder
	 * and the ObjectMapper are shared by all requests.
	 */
	private static DocumentClassIndexFinder documentClassIndexFinder = SpringContext
			.getBean(DocumentClassIndexFinder.class);

	private static ObjectMapper mapper = new ObjectMapper();

	@Override
	@SneakyThrows
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		String documentClassId = request.getParameter( "docclassId" );
		String indexId = request.getParameter( "indexId" );

		// indexId must be a decimal long; Long.parseLong throws NumberFormatException otherwise,
		// including when the parameter is missing.
		DocumentClassIndex documentClassIndex = documentClassIndexFinder.get( Long.parseLong( indexId ) );

		String indexJsonDto = mapper.writeValueAsString( DocumentClassIndexDto.fromEntity( documentClassIndex ) );

		// escapeJavaScript escapes quotes, backslashes and control characters, so the JSON can sit
		// inside a quoted script literal on the page.
		request.setAttribute( "indexDto", StringEscapeUtils.escapeJavaScript( indexJsonDto ) );
		request.setAttribute( "docclassId", documentClassId );

		return mapping.findForward( "showChangeIndex" );
	}

};
