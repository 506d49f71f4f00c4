package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A position in the position lists.
 */
@Getter
@AllArgsConstructor
public class PositionInfo {

	private String m_sPositionId;
}
