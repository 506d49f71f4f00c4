package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user or group given a right on a module of the system.
 */
@Getter
@AllArgsConstructor
public class SystemProtection {

	private String userName;
	private Boolean deletable;
	private String isGroupVar;
	private String moduleName;
}
