package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of a process history, and whether the user may perform it.
 */
@Getter
@AllArgsConstructor
public class HistoryVariable {

	private String activityKey;
	private String processKey;
	private boolean bCanUserExecute;
}
