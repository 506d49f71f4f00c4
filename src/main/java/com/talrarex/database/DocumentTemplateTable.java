package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document template of a process type.
 */
@Getter
@AllArgsConstructor
public class DocumentTemplateTable {

	private Long id;
	private String processId;
}
