package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

/**
 * Orders the search variables by their column position; those without one come last.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm> {

	private static final Comparator<AdvanceVariableForm> BY_POSITION = Comparator.comparing(AdvanceVariableForm::getPosition,
			Comparator.nullsLast(Comparator.naturalOrder()));

	@Override
	public int compare(AdvanceVariableForm a, AdvanceVariableForm b) {
		return BY_POSITION.compare(a, b);
	}
}
