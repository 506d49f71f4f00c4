package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.List;
import java.util.Map;

/**
 * Adds to each result row the values of the form's extra variables: process variables the page
 * uses without showing them as columns.
 */
public class ProcessSearchExtras {

	public void resolve(AdvanceVariableForm[] extra, List<AdvanceSearchResult> results, String userName) {
		if (results == null) {
			return;
		}
		for (AdvanceSearchResult row : results) {
			for (AdvanceVariableForm variable : extra) {
				if (variable != null && variable.getName() != null) {
					List<Map<String, Object>> values = DBManagement.query("select max(varValue) v from pwfl_variable where processId = ? and name = ?",
							row.getProcessId(), variable.getName());
					row.getExtras().put(variable.getName(), (String) values.get(0).get("v"));
				}
			}
		}
	}
}
