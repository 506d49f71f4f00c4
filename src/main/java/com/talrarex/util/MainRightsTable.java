package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An element of a module that rights are given on.
 */
@Getter
@AllArgsConstructor
public class MainRightsTable {

	private String m_sModuleName;
	private String m_sSubModuleName;
	private String m_sElementId;
}
