package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user or group given rights on a document class.
 */
@Getter
@AllArgsConstructor
public class DocClassProtection {

	private String userName;
	private String isGroupVar;
	private String docclassId;
}
