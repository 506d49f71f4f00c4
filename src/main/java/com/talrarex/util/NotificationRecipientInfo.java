package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A recipient of a defined mail notification.
 */
@Getter
@AllArgsConstructor
public class NotificationRecipientInfo {

	private String m_sNotificationDefId;
	private String m_sNotificationRecipientId;
}
