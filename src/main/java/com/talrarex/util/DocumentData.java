package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file found by an archive search.
 */
@Getter
@AllArgsConstructor
public class DocumentData {

	private long lFileId;
	private String fileName;
	private String description;
	private Long docClassId;
}
