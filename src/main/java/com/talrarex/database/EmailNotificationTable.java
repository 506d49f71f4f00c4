package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A mail notification of a process type, or of one of its tasks.
 */
@Getter
@AllArgsConstructor
public class EmailNotificationTable {

	private Long id;
	private String sProcessTypeName;
	private String sTaskName;
}
