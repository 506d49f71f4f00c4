/*
 * Drives the calendar Struts actions end to end through WebTest's struts runner and checks what
 * they leave on the request and session. The share helper posts one share request and returns it,
 * so tests can read the action's message and list attributes. The second test then opens the
 * calendar as the user a calendar was shared with.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.WorkflowData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.util.CalendarLegend;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.workflow.WorkflowData;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CalendarActionsTest extends WebTest {

    /**
     * Posts as owner, with the user to share with in userName; the forward is checked here so
     * callers only read attributes.
     */
    private MockHttpServletRequest share(String owner, String with) throws Exception {
        MockHttpServletRequest request = request("POST", "/AddUserCalendarShare.do", owner);
        request.setParameter("userName", with);
        MockHttpServletResponse response = struts(request);
        assertEquals("/WEB-INF/jsp/showNewUserCalendarShare.jsp", response.getForwardedUrl());
        return request;
    }

    @Test
    public void aUserSharesHisCalendarOnceAndNotWithHimself() throws Exception {
        String bob = unique("bob");
        assertEquals("The user or group has been added", share(bob, "admin").getAttribute("message"));
        // Sharing with the same user a second time is expected to be refused with its own message.
        assertEquals("The user or group is already added", share(bob, "admin").getAttribute("message"));
        MockHttpServletRequest self = share(bob, bob);
        assertEquals("You cannot share your calendar with yourself", self.getAttribute("message"));
        // Read from the self-share request: a single entry, admin, shows that neither the repeat
        // nor the self share was stored.
        List<?> shares = (List<?>) self.getAttribute("alSharedUser");
        assertEquals(1, shares.size());
        assertEquals("admin", ((CalendarShareTable) shares.get(0)).getSharedUser());
    }

    @Test
    public void theCalendarShowsLegendSharedCalendarsAndTaskMask() throws Exception {
        String pack = unique("pk");
        // A package under a fresh name is set up before the request; the legend assertion below
        // expects an "Invoice" process coloured red.
        WorkflowData.xpdl(pack, 1);
        String bob = unique("bob");
        share(bob, "admin");
        MockHttpServletRequest request = request("POST", "/ShowCalendar.do", "admin");
        request.setParameter("openTask", "on");
        request.setParameter("deadline", "on");
        assertEquals("/WEB-INF/jsp/showCalendar.jsp", struts(request).getForwardedUrl());
        // The test expects the two checked options, openTask and deadline, to combine into 5 in
        // the session.
        assertEquals(5, request.getSession().getAttribute("TaskMask"));
        // bob shared his calendar with admin, so admin's user list is expected to offer bob.
        assertTrue(((List<?>) request.getSession().getAttribute("userList")).contains(bob));
        assertEquals("Administrator", request.getAttribute("userName"));
        assertTrue(((List<?>) request.getAttribute("procColorList")).stream().map(l -> (CalendarLegend) l)
                .anyMatch(l -> l.getColor().equals("red") && l.getProcessName().equals("Invoice")));
    }
}
