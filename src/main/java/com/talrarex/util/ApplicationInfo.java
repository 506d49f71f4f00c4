package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An application of a package mapped to a tool.
 */
@Getter
@AllArgsConstructor
public class ApplicationInfo {

	private String applicationId;
	private String pakageId;
}
