/*
 * Loads a saved search view and copies each of its variables into a slot of the form's variable
 * array. It then names any fixed slot left empty, stores the view id in the session, and returns
 * the forward of AdvanceProcessSearchAction run on the filled form.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Runs the advanced search of a saved view: its variables fill the search form (the fixed criteria in
 * their slots, process variables after them).
 */
public class SearchAdvanceUserViewAction extends Action {

	/**
	 * Must be set before execute, which uses it for the lookup and the session attribute.
	 */
	String m_sViewId;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		UserSearchViewTable view = new DBManagement().getUserSearchView(m_sViewId);
		AdvanceVariableForm[] slots = (AdvanceVariableForm[]) ((DynaActionForm) form).get("variable");
		List<String> fixed = DBManagement.ADVANCE_SEARCH_FIXED;
		// Slots 0 to fixed.size()-1 hold the fixed criteria in list order; other variables fill
		// the slots after them, in view order.
		int next = fixed.size();
		for (UserSearchViewTable.ViewVariable variable : view.getVariables()) {
			int index = fixed.indexOf(variable.getName());
			// With three fixed names, a variable named fixed.get(1) lands in slot 1, and the first
			// two other variables land in slots 3 and 4, so the array must be long enough.
			AdvanceVariableForm slot = slots[index < 0 ? next++ : index];
			slot.setName(variable.getName());
			slot.setValue(variable.getVarValue());
			slot.setValue2(variable.getValue2());
			slot.setActive(variable.getActive());
			slot.setPosition(variable.getColumnPosition());
		}
		// Fixed slots that the view left unfilled still get their names, so each fixed slot has a
		// name.
		for (int i = 0; i < fixed.size(); i++) {
			if (slots[i].getName() == null) {
				slots[i].setName(fixed.get(i));
			}
		}
		request.getSession().setAttribute("viewId", m_sViewId);
		return new AdvanceProcessSearchAction().execute(mapping, form, request, response);
	}
}
