package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A comment of a process, and whether the user may delete it.
 */
@Getter
@AllArgsConstructor
public class CommentsTable {

	private Long id;
	private boolean bCanDelete;
}
