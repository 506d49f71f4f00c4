package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A column of the search result table: the variable's name, label, type and, for lists, the
 * values shown and their keys.
 */
@Getter
@Setter
public class ActivityVariable {

	private String m_sVariableName;
	private String m_sViewName;
	private String m_sValue;
	private String m_sSubType;
	private String m_sVariableType;
	private String[] m_sValueList;
	private String[] m_sKeyList;
	private String procDefId;

	public ActivityVariable(String name, String viewName, String value) {
		m_sVariableName = name;
		m_sViewName = viewName;
		m_sValue = value;
	}
}
