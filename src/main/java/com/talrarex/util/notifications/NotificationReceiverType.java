package com.talrarex.util.notifications;

public enum NotificationReceiverType {
    USER, GROUP
}
