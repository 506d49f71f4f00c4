/*
 * Opens a saved user search view by its numeric viewId: it clears search state left in the
 * session, loads the view definition, and puts its display flags and its localized name and
 * description into the request. It then runs SearchAdvanceUserViewAction with the view ID and
 * returns that action's forward. Any failure, including a non-numeric or unknown ID, leads to the
 * error page with a message that names the view once it has been loaded.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class SearchViewFromUserViewAction extends Action
{
    private static final Logger log = LoggerFactory.getLogger(SearchViewFromUserViewAction.class);

	@Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
	{
		log.debug("******************************SearchViewFromUserViewAction********************");
		I18N oMessage = new I18N(request);
		I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
		// The raw request string is used throughout; it is parsed only to check that it is
		// numeric.
		String viewId = request.getParameter("viewId");
		UserSearchViewTable usvt = null;
		request.setAttribute("activeTab", "ShowUserViews.do");
		try
		{
			HttpSession session = request.getSession(false);
			try
			{
				Long.parseLong(viewId);
			}
			catch (NumberFormatException nfe)
			{
				// Rethrown as a plain exception so that the shared handler below shows the error
				// page.
				throw new Exception("viewId is not a number: " + viewId);
			}
			// Filter, offset, sort, advanced-search and view-name values left by an earlier search
			// are cleared before the delegated search runs.
			session.setAttribute("m_bFilterSearch", null);
	        session.setAttribute("filterVariableListForm", null);
	        session.setAttribute("iOffset", null);
	        session.setAttribute("iSortOrderType", null);
	        session.setAttribute("sSortColumnName", null);
	        session.setAttribute("advanceSearchBean", null);
	        session.setAttribute("viewName", null);

			SearchAdvanceUserViewAction searchAdvanceUserViewAction = new SearchAdvanceUserViewAction();
			// The delegated action gets the view ID through this field before execute is called.
			searchAdvanceUserViewAction.m_sViewId = viewId;
			DBManagement dbm = new DBManagement();
			usvt = dbm.getUserSearchView(viewId);
			// An unknown view id leads to the error page, as any other failure here.
			if (usvt== null){
				throw new Exception("no view of id: " + viewId);
			}
            String sShowForm = usvt.getShowFormOnResult();

            // Only a case-insensitive "true" turns the flag on; null or any other text gives
            // FALSE.
            if ((sShowForm != null) && (sShowForm.compareToIgnoreCase("true") == 0))
            {
                request.setAttribute("showForm", "TRUE");
            }
            else
            {
                request.setAttribute("showForm", "FALSE");
            }

            //czy od razu wyświetlać wyniki ( bez możliwości proponowania form z uprawnieniami ))
            String sShowSearchResultOnResult = usvt.getShowSearchResultOnResult();
            if ((sShowSearchResultOnResult != null) && (sShowSearchResultOnResult.compareToIgnoreCase("true") == 0))
            {
                request.setAttribute("showSearchResultOnResult", "TRUE");
            }
            else
            {
                request.setAttribute("showSearchResultOnResult", "FALSE");
            }

            // The raw stored value is passed along as well, next to the normalized showForm flag.
            request.setAttribute("showFormOnResult", usvt.getShowFormOnResult());
            request.setAttribute("viewId", usvt.getId().toString());
            request.setAttribute("viewName",
                                 i18nCustom.getString(usvt.getViewName()));
            request.setAttribute("viewDescription",
                                 i18nCustom.getString(usvt.getViewDescr()));
			request.setAttribute("auditSuccess", true);
			// Whatever forward the advanced search returns is passed back unchanged.
			return searchAdvanceUserViewAction.execute(mapping, form,
					request, response);
		}
		catch (Exception e)
		{
			log.debug("Exception:" + e.getLocalizedMessage());
			// Once the definition has loaded, the message names the view so it can be corrected;
			// before that, a generic text is used.
			if (usvt!=null){
				request.setAttribute("message", ""+oMessage.getString("Blad_w_definicji_widoku_uzytkownika")+". "+oMessage.getString("Popraw_widok")+" "+usvt.getViewName()+" "+oMessage.getString("lub_skontaktuj_sie_z_administratorem")+"");
			} else{
				request.setAttribute("message", ""+oMessage.getString("Blad_w_definicji_widoku_uzytkownika")+". "+oMessage.getString("Popraw_ten_widok_lub_skontaktuj_sie_z_administratorem")+"");
			}
			return mapping.findForward("showErrorMessage");
		}
	}
}
