package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An action of a document class, as the legacy screens read it.
 */
@Getter
@AllArgsConstructor
public class ActionTable {

	private Long id;

	private String actionName;

	private String actionType;

	private String actionValue2;

	private String docclassId;
}
