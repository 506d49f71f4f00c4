package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A task of the work list with the page to return to after it.
 */
@Getter
@AllArgsConstructor
public class ActivityAssignment {

	private String activityId;
	private String processId;
	private String redirect;
}
