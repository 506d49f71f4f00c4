package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An index of a document class, as the legacy screens read it.
 */
@Getter
@AllArgsConstructor
public class IndexTable {

	private Long id;

	private String indexName;

	private String indexType;

	private String description;

	private String docclassId;
}
