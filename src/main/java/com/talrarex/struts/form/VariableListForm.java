package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * One search criterion: a variable (or a set's index, by id) and the value looked for.
 */
@Getter
@Setter
public class VariableListForm {

	private String varID;
	private String varName;
	private String varShow;
	private String varType;
	private String varValue;
}
