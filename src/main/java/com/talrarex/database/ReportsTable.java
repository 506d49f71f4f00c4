package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A saved report; Jasper reports are also given as pdf and xls.
 */
@Getter
@AllArgsConstructor
public class ReportsTable {

	private Long id;
	private String reportType;

	public static final String REPORT_TYPE_JASPER = "jasper";
}
