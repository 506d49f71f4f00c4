package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user in the user lists and pickers; specialValue is the field or group the pick is for.
 */
@Getter
@AllArgsConstructor
public class UserInfo {

	private Boolean active;
	private String m_sUserName;
	private String m_sSpecialValue;
}
