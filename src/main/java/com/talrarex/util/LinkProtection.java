package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user or group given rights on a document set.
 */
@Getter
@AllArgsConstructor
public class LinkProtection {

	private String userName;
	private String isGroupVar;
	private String linkId;
}
