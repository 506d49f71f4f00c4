package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An organisational unit in the unit list.
 */
@Getter
@AllArgsConstructor
public class OrgUnitInfo {

	private String m_sOrgUnitId;
}
