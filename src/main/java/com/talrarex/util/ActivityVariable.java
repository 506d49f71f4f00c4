package com.talrarex.util;

import com.talrarex.database.files.ExtendedDocumentData;

import lombok.Getter;
import lombok.Setter;

/**
 * A column of the search result table: the variable's name, label, type and, for lists, the
 * values shown and their keys. In a task's documents tab: the newest version of an attached file, the
 * file id on the process (iID), who attached it (m_sOwner) and the performer; as an activity definition:
 * the definition's id (variableName) and the process definition's id (sProcessId).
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
	private ExtendedDocumentData extendedDocumentData;
	private String sProcessId;
	private String sActivityId;
	private String sPerformer;
	private String iID;
	String m_sOwner;

	public ActivityVariable(String name, String viewName, String value) {
		m_sVariableName = name;
		m_sViewName = viewName;
		m_sValue = value;
	}
}
