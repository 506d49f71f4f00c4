package com.talrarex.database.files;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The check-out state of a file and who checked it out.
 */
@Getter
@AllArgsConstructor
public class FileVersions {

	private String state;
	private String checkout_user;

	/** the check-out states of a file */
	public enum State {
		STATE_NORMAL, STATE_EDIT
	}
}
