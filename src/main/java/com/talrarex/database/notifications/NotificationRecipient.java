package com.talrarex.database.notifications;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipient (of type "user" or "group") of a defined notification.
 */
@Entity
@Table(name = "pwfl_notification_recipient")
@Getter
@Setter
public class NotificationRecipient {

    @Id
    @GeneratedValue
    private Long id;

    private String notificationDefId;

    private String recipientType;

    private String recipientId;
}
