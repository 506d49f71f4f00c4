package com.talrarex.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One row of the advanced process search: the process (and activity, in an activity search), the
 * link that opens it and the values of the shown columns.
 */
@Getter
@AllArgsConstructor
public class AdvanceSearchResult {

	private String processId;
	private String activityId;
	private String searchLink;
	private List<AdvanceVariable> alVariables;
	private final Map<String, String> extras = new HashMap<>();

	/** The value of one column: its label, the text shown and its type (STRING, INTEGER, FLOAT, DATE, ...). */
	@Getter
	@AllArgsConstructor
	public static class AdvanceVariable {

		private String name;
		private String viewname;
		private String displayValue;
		private String type;
	}
}
