/*
 * Checks right lookup by path, the administration guard and key-based process access. loggedIn
 * makes sure the user row exists and binds a request for that user to the current thread through
 * RequestContextHolder, where the helper looks for the current user. logout clears that binding
 * after each test, so the next test starts with no user.
 */
package com.valdador.pwfl.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.authorization.Right;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AuthorizationTest extends WebTest {

    @Autowired
    private AuthorizationHelper helper;

    @Autowired
    private ShaKey shaKey;

    private void loggedIn(String user) {
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // The existence check lets several tests log in with the same name without saving a
            // duplicate user row.
            if (session.createQuery("from User where userName = :name").setParameter("name", user).list().isEmpty()) {
                User created = new User();
                created.setUserName(user);
                session.save(created);
            }
        });
        // The request is built by request with the user as its third argument and bound to the
        // thread, so later helper calls on this thread see this user.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request("GET", "/x", user)));
    }

    @After
    public void logout() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void aRightCoversThePathsBelowItAndUsersHoldTheirGroupsRights() throws Exception {
        User user = new User();
        user.setUserName("clerk");
        UserGroup group = new UserGroup("clerks");
        user.getGroups().add(group);
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(group);
            session.save(user);
            session.save(new Right("clerks", true, "System.Workflow.Calendar"));
        });
        // Expected results: 0 for a path below the granted right and 1 for a path above it. Paths
        // that only share a prefix with it, like calendarx, and unrelated paths give -1. Case is
        // ignored on both sides, and admin gets 0 for System.Admin with no right saved here.
        assertEquals(0, Authorization.checkRight("system.workflow.calendar.edit", "clerk", false, false));
        assertEquals(1, Authorization.checkRight("SYSTEM.workflow", "clerk", false, false));
        assertEquals(-1, Authorization.checkRight("system.admin", "clerk", false, false));
        assertEquals(-1, Authorization.checkRight("system.workflow.calendarx", "clerk", false, false));
        assertEquals(0, Authorization.checkRight("System.Admin", "admin", false, false));
    }

    @Test
    public void administrationNeedsSystemAdmin() {
        loggedIn("admin");
        // For admin the refusal callback must not run at all.
        helper.assertFullAdministrationRights(() -> {
            throw new AssertionError("admin refused");
        });
        loggedIn("nobody");
        AtomicBoolean callback = new AtomicBoolean();
        try {
            // For nobody the guard throws NotFullRightsException, and the callback has already run
            // by then.
            helper.assertFullAdministrationRights(() -> callback.set(true));
            throw new AssertionError("not refused");
        } catch (NotFullRightsException expected) {
            assertTrue(callback.get());
        }
    }

    @Test
    public void aProcessIsOpenToHoldersOfItsKey() throws Exception {
        // With no request bound, even the right key gives 401. After login the key for p1 opens p1
        // and returns the supplier's value as the body, while p2's key gives 401.
        assertEquals(HttpStatus.UNAUTHORIZED, helper.ensureProcessAccess("p1", shaKey.get("p1"), () -> "history").getStatusCode());
        loggedIn("nobody");
        assertEquals("history", helper.ensureProcessAccess("p1", shaKey.get("p1"), () -> "history").getBody());
        assertEquals(HttpStatus.UNAUTHORIZED, helper.ensureProcessAccess("p1", shaKey.get("p2"), () -> "history").getStatusCode());
    }
}
