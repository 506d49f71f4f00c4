package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A task of the work list.
 */
@Getter
@AllArgsConstructor
public class StrutsWfAssignment {

	private String activityKey;
	private String processKey;
}
