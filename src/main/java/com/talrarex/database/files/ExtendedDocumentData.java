package com.talrarex.database.files;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An archive document as a row: the file, the rights of the user viewing it (bits 0-1 delete, 2-3 modify: 1 granted), its check-out state and the process it is shown in.
 */
@Getter
@AllArgsConstructor
public class ExtendedDocumentData {

	private long lFileId;
	private Long lDocClassId;
	private long lDocumentRights;
	private FileVersions fileVersions;
	private boolean newest;
	private String currentUser;
	private String sProcessId;
	private String sActivityId;

	/** a document is its file */
	public long getLDocumentId() {
		return lFileId;
	}
}
