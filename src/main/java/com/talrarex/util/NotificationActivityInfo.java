package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity a defined mail notification is sent for.
 */
@Getter
@AllArgsConstructor
public class NotificationActivityInfo {

	private String m_sNotificationDefId;
	private String m_sNotificationProcActDefId;
}
