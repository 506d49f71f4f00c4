package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A role of a position.
 */
@Getter
@AllArgsConstructor
public class RoleIdNameList {

	private Long id;
}
