package com.talrarex.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A file found by an archive search: the rights of the user who searched (bits 0-1 delete, 2-3 modify:
 * 1 granted) and the process a task's search is for.
 */
@Getter
@RequiredArgsConstructor
public class DocumentData {

	private final long lFileId;
	private final String fileName;
	private final String description;
	private final Long docClassId;
	@Setter
	private long lDocumentRights;
	@Setter
	private String sProcessId;
	@Setter
	private String sActivityId;

	public Long getLDocClassId() {
		return docClassId;
	}

	/** a document is its file */
	public long getLDocumentId() {
		return lFileId;
	}
}
