package com.talrarex.database.documentViews;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A view of the documents of a process type.
 */
@Getter
@AllArgsConstructor
public class DocumentViewsTable {

	private Long id;
	private String proc_def_id;
}
