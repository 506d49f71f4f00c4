/*
 * Seeds the admin user and his right after each Spring context refresh, inside one Hibernate
 * transaction, and only when no user named admin exists yet.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * The seed of a new database: user "admin" (password "admin") holding the root right "System",
 * which covers every right below it.
 */
@Component
public class InitialData implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private UserService userService;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        transactionWrapper.doInHibernateTransaction(session -> {
            // The event can fire more than once, for example on a later context refresh, so this
            // check keeps a second admin user and right from being created.
            if (userService.getUser("admin") == null) {
                User admin = new User();
                admin.setUserName("admin");
                // Only the hash that userService computes is stored as the password.
                admin.setPassword(userService.hashPassword("admin"));
                admin.setFirstName("Administrator");
                session.save(admin);
                session.save(new Right("admin", false, "System"));
            }
        });
    }
}
