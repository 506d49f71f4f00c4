package com.talrarex.database.workflow.activities;

/**
 * How an automatic activity ended.
 */
public enum ActivityStatusType {
	FAILED, SUCCESSFUL
}
