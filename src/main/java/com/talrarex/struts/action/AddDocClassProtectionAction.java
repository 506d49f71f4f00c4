package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/**
 * Protections of a document class; a protection's condition on one index reads "index_&lt;id&gt;...".
 */
public class AddDocClassProtectionAction extends Action {

	/** the index a condition names */
	public static class DocClassProtectionHelper {

		private static final String PREFIX = "index_";

		public static String getIndexColumnName(String indexId) {
			return PREFIX + indexId;
		}

		/** the id in a condition that starts with an index column name, else null */
		public static String getIndexFromCondition(String condition) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile(PREFIX + "(\\d+)").matcher(condition);
			return m.lookingAt() ? m.group(1) : null;
		}
	}
}
