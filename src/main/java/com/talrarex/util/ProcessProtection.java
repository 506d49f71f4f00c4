package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user or group given rights on a process type; global when given through the system rights.
 */
@Getter
@AllArgsConstructor
public class ProcessProtection {

	private String userName;
	private boolean global;
	private String isGroupVar;
	private String procTypeId;
}
