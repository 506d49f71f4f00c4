package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Sends in-application notifications.
 */
public class NotificationManager {

    public static void add(Notification notification, NotificationReceiver receiver) {
        notification.setReceiverType(receiver.getType());
        notification.setReceiver(receiver.getName());
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(notification);
        });
    }
}
