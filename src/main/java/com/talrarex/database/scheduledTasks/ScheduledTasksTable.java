/*
 * Read-only holder of a scheduled task's id, set through its constructor.
 */
package com.talrarex.database.scheduledTasks;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A scheduled task.
 */
@Getter
@AllArgsConstructor
public class ScheduledTasksTable {

	private Long id;
}
