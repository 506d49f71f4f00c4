/*
 * Integration tests of the login paths: the authorization servlet, the REST login under /api, the
 * Struts login page, LDAP domain logins and single sign-on. The login helper posts to the servlet
 * and keeps the resulting session for the next call, so tests that need a fresh login first set
 * the session field to null. Tests change the admin user through HQL updates, and the after-method
 * resets its failed attempts and password policy so that the next test starts from those defaults.
 */
package com.talrarex.servlet.authorization;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordHistory;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

public class LoginTest extends WebTest {

    @Autowired
    private CaptchaService captchaService;

    private MockHttpSession session;

    /**
     * params holds an even number of entries, read as name, value pairs.
     */
    private String login(String user, String password, String... params) throws Exception {
        MockHttpServletRequest request = request("POST", "/UserAuthorization", null);
        if (session != null) {
            request.setSession(session);
        }
        request.addParameter("username", user);
        request.addParameter("password", password);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = run(request, new UserAuthorizationServlet());
        // The session is read after the servlet has run, so attributes it set, such as username or
        // changePasswordUser, can be checked and are carried into the next login.
        session = (MockHttpSession) request.getSession();
        return response.getContentAsString();
    }

    /**
     * Runs an HQL bulk update on the admin row; assignments is an HQL set clause such as
     * failedLoginAttempts = 5.
     */
    private void updateAdmin(String assignments) {
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.createQuery("update User set " + assignments + " where userName = 'admin'").executeUpdate();
        });
    }

    @After
    public void resetAdmin() {
        // Without this reset, failed attempts or a policy profile left by one test would block the
        // admin login or send it to a password change in the next test.
        updateAdmin("failedLoginAttempts = 0, passwordPolicyProfile = null");
    }

    @Test
    public void onlyAdminGetsPastTheMissingLicence() throws Exception {
        // With no licence installed, admin still logs in: success is true, the licence flag is
        // false, and the login is audited as a successful log-in.
        assertEquals("{\"success\":true,\"license\":false,\"msg\":\"No valid licence is installed\"}", login("admin", "admin"));
        assertEquals("admin", session.getAttribute("username"));
        // The newest audit row by id is taken as the record of the login just made.
        Audit audit = TransactionWrapper.get().doInHibernateTransaction(s -> {
            return s.createQuery("from Audit order by id desc", Audit.class).setMaxResults(1).uniqueResult();
        });
        assertEquals(AuditTypes.AUDIT_LOG_IN, audit.getType());
        assertTrue(audit.isSuccess());

        // Dropping the session makes the next login start without the admin's username attribute.
        session = null;
        String refused = login("jan", "secret");
        // Any other user is refused with the licence message and gets no username in the session.
        assertTrue(refused, refused.contains("\"license\":false") && refused.contains("licence"));
        assertNull(session.getAttribute("username"));
    }

    /** with an expired password a wrong one is refused and counted by the REST login, and the session gets no password change */
    @Test
    public void aWrongPasswordIsRefusedBeforeTheExpiryIsTold() throws Exception {
        PasswordPolicyProfile profile = new PasswordPolicyProfile();
        profile.setExpirationDays(2);
        PasswordHistory history = new PasswordHistory();
        // The password was changed three days ago (3 × 24 × 3600000 ms) against a two-day expiry,
        // so it counts as expired.
        history.setChangedAt(new Date(System.currentTimeMillis() - 3 * 24 * 3600_000L));
        TransactionWrapper.get().doInHibernateTransaction(s -> {
            s.save(profile);
            history.setUserObjectId(s.createQuery("from User where userName = 'admin'", User.class).uniqueResult().getObjectId());
            s.save(history);
        });
        // Links admin to the saved profile through its id.
        updateAdmin("passwordPolicyProfile.id = " + profile.getId());
        MockHttpSession rest = new MockHttpSession();
        try {
            // With a wrong password, the REST login answers 403 instead of reporting the expiry.
            mvc().perform(get("/api/authentication/login").servletPath("/api").session(rest).param("userName", "admin").param("password", "x"))
                    .andExpect(status().isForbidden());
            // No password-change user is stored in the session, and exactly one failed attempt is
            // counted.
            assertNull(rest.getAttribute("changePasswordUser"));
            assertEquals(1, (int) TransactionWrapper.get().doInHibernateTransaction(s -> {
                return s.createQuery("from User where userName = 'admin'", User.class).uniqueResult().getFailedLoginAttempts();
            }));
        } finally {
            // The history row is deleted even when an assertion fails, so a later test does not
            // meet an expired password; the after-method detaches the profile from admin.
            TransactionWrapper.get().doInHibernateTransaction(s -> {
                s.delete(history);
            });
        }
    }

    @Test
    public void failedLoginsRequireACaptchaThenBlock() throws Exception {
        // Each wrong password below the captcha threshold gets only the generic failure message.
        for (int i = 0; i < CaptchaService.FAILED_LOGINS_BEFORE_CAPTCHA; i++) {
            assertTrue(login("admin", "wrong").contains("\"msg\":\"Authentication failed.\""));
        }
        // One more failure asks for a captcha.
        assertTrue(login("admin", "wrong").contains("\"requireCaptcha\":true"));
        // From then on, even the right password is refused when no captcha is sent.
        assertTrue(login("admin", "admin").contains("\"incorrectCaptcha\":true"));
        // newChallenge registers challenge c1 and returns its expected text, which is sent back as
        // captcha together with captchaId c1.
        String text = captchaService.newChallenge("c1");
        assertTrue(login("admin", "admin", "captchaId", "c1", "captcha", text).contains("\"success\":true"));

        // Setting five failed attempts directly and starting a new session makes even the right
        // password report the user as blocked.
        updateAdmin("failedLoginAttempts = 5");
        session = null;
        assertTrue(login("admin", "admin").contains("\"userBlocked\":true"));
    }

    @Test
    public void thePasswordPolicyAsksForANewPassword() throws Exception {
        PasswordPolicyProfile profile = new PasswordPolicyProfile();
        // A profile that forces a password change makes a correct login answer
        // passwordChangeRequired and store admin as changePasswordUser in the session.
        profile.setForcePassChange(true);
        TransactionWrapper.get().doInHibernateTransaction(s -> {
            s.save(profile);
        });
        updateAdmin("passwordPolicyProfile.id = " + profile.getId());
        assertTrue(login("admin", "admin").contains("\"passwordChangeRequired\":true"));
        assertEquals("admin", session.getAttribute("changePasswordUser"));

        PasswordHistory history = new PasswordHistory();
        history.setChangedAt(new Date(System.currentTimeMillis() - 3 * 24 * 3600_000L));
        // The password admin has five characters, fewer than the minimum of eight, so the
        // weak-password answer comes back even though the password is also expired.
        profile.setMinLength(8);
        profile.setExpirationDays(2);
        TransactionWrapper.get().doInHibernateTransaction(s -> {
            history.setUserObjectId(s.createQuery("from User where userName = 'admin'", User.class).uniqueResult().getObjectId());
            s.save(history);
            s.merge(profile);
        });
        assertTrue(login("admin", "admin").contains("\"weakPassword\":true"));
        // With the minimum length dropped, the expiry shows: three days since the change against
        // two allowed.
        profile.setMinLength(0);
        TransactionWrapper.get().doInHibernateTransaction(s -> {
            s.merge(profile);
        });
        assertTrue(login("admin", "admin").contains("\"expiredPassword\":true"));
        // A wrong password in a fresh session leaves no changePasswordUser attribute.
        session = null;
        login("admin", "x");
        assertNull(session.getAttribute("changePasswordUser"));
    }

    @Test
    public void aDomainUserLogsInThroughTheDomainsLdapServer() throws Exception {
        // An in-memory LDAP server, listening on a free port (0), holds one entry uid=admin with
        // password secret under dc=example,dc=com.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=admin,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: admin", "cn: A", "sn: A", "userPassword: secret");
        server.startListening();
        try {
            Domain domain = new Domain();
            domain.setDomainName("example");
            domain.setServerUrl("ldap://localhost:" + server.getListenPort());
            domain.setBaseDn("dc=example,dc=com");
            User user = new User();
            // The local user is named domain/login. The logins below send only admin plus the
            // domain id, and the session then holds example/admin.
            user.setUserName("example/admin");
            TransactionWrapper.get().doInHibernateTransaction(s -> {
                s.save(domain);
                s.save(user);
            });
            String domainId = domain.getId().toString();

            // A wrong LDAP password is refused, and the right one is accepted.
            assertTrue(login("admin", "wrong", "domainId", domainId).contains("\"success\":false"));
            assertTrue(login("admin", "secret", "domainId", domainId).contains("\"success\":true"));
            assertEquals("example/admin", session.getAttribute("username"));
            // The domain list starts with the built-in entry and includes the new domain under its
            // id.
            mvc().perform(get("/api/authentication/domains").servletPath("/api"))
                    .andExpect(jsonPath("$[0].name").value("PlusWorkflow"))
                    .andExpect(jsonPath("$[?(@.name == 'example')].id").value(domain.getId().intValue()));
        } finally {
            // Stops the server and closes its connections even when an assertion fails.
            server.shutDown(true);
        }
    }

    @Test
    public void theLoginPageAndTheRestLogin() throws Exception {
        // Without a logged-in user, the login page forwards to the login JSP.
        MockHttpServletResponse page = struts(request("GET", "/Login.do", null));
        assertEquals("/WEB-INF/jsp/login.jsp", page.getForwardedUrl());

        MockHttpServletRequest logged = request("GET", "/Login.do", "admin");
        // A logged-in user is redirected to redirectUrl only when it starts with a slash;
        // ShowCalendar.do without one falls back to the default view.
        logged.addParameter("redirectUrl", "ShowCalendar.do");
        assertEquals("/ShowUserDefaultView.do", struts(logged).getRedirectedUrl());
        logged = request("GET", "/Login.do", "admin");
        logged.addParameter("redirectUrl", "/ShowCalendar.do");
        assertEquals("/ShowCalendar.do", struts(logged).getRedirectedUrl());

        // The REST login returns the user name as the body on success and 403 for admin with a
        // wrong password; for jan it returns 200 with the licence message.
        mvc().perform(get("/api/authentication/login").servletPath("/api").param("userName", "admin").param("password", "admin"))
                .andExpect(content().string("admin"));
        mvc().perform(get("/api/authentication/login").servletPath("/api").param("userName", "admin").param("password", "x"))
                .andExpect(status().isForbidden());
        mvc().perform(get("/api/authentication/login").servletPath("/api").param("userName", "jan").param("password", "x"))
                .andExpect(status().isOk()).andExpect(content().string(containsString("licence")));
    }

    @Test
    public void ssoSignsInThroughARegisteredProviderOnly() throws Exception {
        // An unknown provider forwards to the login page with the error in the request attribute
        // externalAuthorizationResult.
        mvc().perform(get("/api/authentication/sso/login").servletPath("/api").param("provider", "nobody"))
                .andExpect(forwardedUrl("/Login.do"))
                .andExpect(MockMvcResultMatchers.request().attribute("externalAuthorizationResult",
                        containsString("The sign-in provider nobody is not registered")));

        // System properties register one authenticator class and the user it signs in. They are
        // cleared in finally so that no other test sees a provider.
        System.setProperty("pwfl.sso.providers", "sso.standin.StandInAuthenticator");
        System.setProperty("pwfl.sso.standin.user", "admin");
        try {
            // The provider signs in admin, who is then redirected to the redirectUrl already held
            // in the session.
            mvc().perform(get("/api/authentication/sso/login").servletPath("/api").param("provider", "standin")
                    .sessionAttr("redirectUrl", "/ShowCalendar.do"))
                    .andExpect(redirectedUrl("/ShowCalendar.do"))
                    .andExpect(MockMvcResultMatchers.request().sessionAttribute("username", "admin"));
        } finally {
            System.clearProperty("pwfl.sso.providers");
            System.clearProperty("pwfl.sso.standin.user");
        }
    }
}
