package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A group a user belongs to; specialValue is the user or group the pick is for.
 */
@Getter
@AllArgsConstructor
public class GroupInfo {

    private String m_sGroupName;

    private String m_sSpecialValue;

    public GroupInfo(String groupName) {
        this(groupName, null);
    }
}
