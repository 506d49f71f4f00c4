package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The indexes of a document class for the index list.
 */
public class IndeciesAction extends Action {

	@SuppressWarnings("rawtypes")
	public ArrayList GetIndecies(HttpServletRequest request, String docClassId) {
		return DBManagement.getIndecies(docClassId);
	}
}
