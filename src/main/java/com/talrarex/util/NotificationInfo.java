package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A defined mail notification.
 */
@Getter
@AllArgsConstructor
public class NotificationInfo {

	private String m_sNotificationDefId;
}
