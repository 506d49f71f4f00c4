package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document class, as the legacy screens read it.
 */
@Getter
@AllArgsConstructor
public class DocClassTable {

	private Long id;

	private String docClassName;
}
