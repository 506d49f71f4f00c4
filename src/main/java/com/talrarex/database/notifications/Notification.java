/*
 * JPA entity of table pwfl_notification; a row names its receiver by a type plus an identifier and
 * records the sender, a failure flag and the creation time.
 */
package com.talrarex.database.notifications;

import com.talrarex.util.notifications.NotificationReceiverType;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A message shown to a user or to the members of a group inside the application.
 */
@Entity
@Table(name = "pwfl_notification")
@Getter
@Setter
public class Notification {

    @Id
    @GeneratedValue
    private Long id;

    private String message;

    private String sender;

    private boolean failure;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    private NotificationReceiverType receiverType;

    private String receiver;

    /**
     * Set when the object is constructed, not when it is saved.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created = new Date();
}
