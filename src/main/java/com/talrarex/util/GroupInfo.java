package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A group a user belongs to.
 */
@Getter
@AllArgsConstructor
public class GroupInfo {

    private String m_sGroupName;
}
