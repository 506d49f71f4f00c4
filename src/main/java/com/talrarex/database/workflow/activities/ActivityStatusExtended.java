package com.talrarex.database.workflow.activities;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The status of an automatic activity of a process.
 */
@Getter
@AllArgsConstructor
public class ActivityStatusExtended {

	private ActivityStatusType typeAsEnum;
	private String processId;
	private String activityId;
}
