/*
 * Checks the audits stored around web requests. Each test reads back every Audit whose id is above
 * the highest id present before it began. Struts requests by a session user on audited paths leave
 * one record each, typed by path. The anonymous request and the unaudited path leave none. A
 * request can complete its pending audit through the auditSuccess and auditExtraParam attributes,
 * or replace it with its own Audit in the audit attribute.
 */
package com.valdador.pwfl.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AuditFilterTest extends WebTest {

    private Long before;

    @Before
    public void lastAudit() {
        before = TransactionWrapper.get().doInHibernateTransaction(session -> {
            // coalesce gives 0 on an empty table, so every audit stored later still counts as new.
            return session.createQuery("select coalesce(max(id), 0L) from Audit", Long.class).uniqueResult();
        });
    }

    /** The audits stored since the test began. */
    private List<Audit> audits() {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from Audit where id > :before order by id", Audit.class).setParameter("before", before).list();
        });
    }

    @Test
    public void strutsRequestsOfASessionUserAreAudited() throws Exception {
        // none of these paths is mapped yet: Struts refuses them, and the audit still records the failure
        for (MockHttpServletRequest request : Arrays.asList(request("POST", "/Logout.do", "jan"),
                request("GET", "/ShowProcessHistory.do", "jan"), request("GET", "/ShowProcessHistory.do", null),
                request("GET", "/NotAudited.do", "jan"))) {
            try {
                struts(request);
            } catch (ServletException invalidPath) {
            }
        }

        List<Audit> audits = audits();
        // Only two of the four requests are audited, both for jan: the logout and the process
        // history. The anonymous history request and NotAudited.do leave none.
        assertEquals(2, audits.size());
        assertEquals(AuditTypes.AUDIT_LOG_OUT, audits.get(0).getType());
        assertEquals("jan", audits.get(0).getUserId());
        // The refused logout is still recorded, marked as not successful.
        assertFalse(audits.get(0).isSuccess());
        assertEquals(AuditTypes.AUDIT_PROCESS_DETAILS, audits.get(1).getType());
    }

    @Test
    public void theRequestCompletesOrReplacesTheAudit() throws Exception {
        run(request("POST", "/Logout.do", "jan"), new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                // These attributes, set while the request runs, are expected on the stored logout
                // audit: success true and extra param pluginId=x.
                req.setAttribute("auditSuccess", true);
                req.setAttribute("auditExtraParam", "pluginId=x");
            }
        });
        // The login request has no session user, so the Audit placed in the audit attribute
        // supplies the user admin, the type and the domainId param.
        MockHttpServletRequest login = request("POST", "/UserAuthorization", null);
        run(login, new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                req.setAttribute("audit", ManualAuditBuilder.getInstance().username("admin")
                        .type(AuditTypes.AUDIT_LOG_IN).success(true)
                        .params(Collections.singletonMap("domainId", "plusworkflow")).build());
            }
        });

        List<Audit> audits = audits();
        assertEquals(2, audits.size());
        assertTrue(audits.get(0).isSuccess());
        assertEquals("pluginId=x", audits.get(0).getExtraParam());
        assertEquals(AuditTypes.AUDIT_LOG_IN, audits.get(1).getType());
        assertEquals("admin", audits.get(1).getUserId());
        assertEquals("plusworkflow", audits.get(1).getParams().get("domainId"));
    }
}
