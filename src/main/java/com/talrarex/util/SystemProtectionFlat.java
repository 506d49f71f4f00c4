package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user or group holding system rights, in the flat list.
 */
@Getter
@AllArgsConstructor
public class SystemProtectionFlat {

	private String userName;
	private String isGroupVar;
}
