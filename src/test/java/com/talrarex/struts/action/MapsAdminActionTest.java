/*
 * Checks the users map admin action: filtering by each user attribute, the groups, positions,
 * roles and units listed for each user, displaytag paging and sorting, and that concurrent
 * requests keep separate orderings. Requests go through WebTest's struts runner as user p+"a". The
 * users helper adds name/value pairs and returns the action's usersList, and names reduces that
 * list to user names. In the first test every request shares one session, so the paging requests,
 * which send no filter, depend on state the earlier filter requests left there.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.administration.Fixture.group;
import static com.valdador.pwfl.administration.Fixture.position;
import static com.valdador.pwfl.administration.Fixture.role;
import static com.valdador.pwfl.administration.Fixture.unit;
import static com.valdador.pwfl.administration.Fixture.user;
import static org.junit.Assert.assertEquals;

import com.talrarex.struts.action.MapsAdminAction.ExtendedUserDto;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.displaytag.util.ParamEncoder;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MapsAdminActionTest extends WebTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own prefix and its users
     * stay apart from rows other tests left in the shared database.
     */
    private final String p = "map" + System.nanoTime();

    private HttpSession session;

    @SuppressWarnings("unchecked")
    private List<ExtendedUserDto> users(String forward, String... params) throws Exception {
        MockHttpServletRequest request = request("POST", "/MapsAdmin.do", p + "a");
        request.setSession(session);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        assertEquals(forward, struts(request).getForwardedUrl());
        return (List<ExtendedUserDto>) request.getAttribute("usersList");
    }

    private List<String> names(String forward, String... params) throws Exception {
        return users(forward, params).stream().map(ExtendedUserDto::getUserName).collect(Collectors.toList());
    }

    @Test
    public void theMapListsUsersWithWhatTheyHoldFilteredPagedAndSorted() throws Exception {
        user(p + "a", "Anna" + p, "Zet" + p, group(p + "g1"), position(p + "pos", unit(p + "ou", null), role(p + "r", "pkg")));
        user(p + "b", "Bob" + p, "Alpha" + p, group(p + "g2"));
        session = request("GET", "/", p + "a").getSession();
        String page = "/WEB-INF/jsp/mapAdm.jsp";
        // Each row holds the parameter, its value, and the suffix of the one user expected; values
        // differ from the stored names by case, quotes or a '&' and are still expected to match.
        String[][] filters = {{"userid", p + "b", "b"}, {"firstname", "bob" + p, "b"}, {"lastname", "alph&" + p, "b"},
                {"groupName", "\"" + p + "g1\"", "a"}, {"position", p + "pos", "a"}, {"positionSymbol", p + "POS", "a"},
                {"organizationalUnit", p + "ou", "a"}, {"organizationalUnitSymbol", p + "OU", "a"}, {"role", p + "r", "a"}};
        for (String[] filter : filters) {
            // The parameter name is the assertion message, so a failure says which filter broke.
            assertEquals(filter[0], List.of(p + filter[2]), names(page, "action", "filter", filter[0], filter[1]));
        }
        ExtendedUserDto anna = users(page, "action", "filter", "userid", p).get(0);
        // The role is expected to be shown prefixed with its package, "pkg." plus the role name.
        assertEquals(List.of(p + "g1", p + "pos", "pkg." + p + "r", p + "ou"), List.of(anna.getGroupsName().get(0),
                anna.getPositionsName().get(0), anna.getRolesName().get(0), anna.getOrganizationalUnitsName().get(0)));

        // With page size 1 and the last filter, userid=p, matching both users, page 2 holds only
        // p+"b".
        ServiceFactory.getUserSettingsService().setUserSetting(p + "a", UserSetting.PAGE_SIZE, "1");
        // displaytag encodes parameter names per table id, so these names must be built for the
        // table's id, "group".
        ParamEncoder table = new ParamEncoder("group");
        String fragment = "/WEB-INF/jsp/mapAdmTable.jsp";
        assertEquals(List.of(p + "b"), names(fragment, "action", "paging", table.encodeParameterName("p"), "2"));
        // Sort column 1 with order 1 is expected to bring p+"b" into the single row of page 1.
        assertEquals(List.of(p + "b"), names(fragment, "action", "paging", table.encodeParameterName("s"), "1",
                table.encodeParameterName("o"), "1"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(MockHttpServletRequest request) {
        return ((List<ExtendedUserDto>) request.getAttribute("usersList")).stream().map(ExtendedUserDto::getUserName)
                .collect(Collectors.toList());
    }

    /** two requests at once each get their own order from the one action instance Struts keeps */
    @Test
    public void requestsAtOnceKeepTheirOwnOrder() throws Exception {
        user(p + "a", "Anna" + p, "Zet" + p);
        user(p + "b", "Bob" + p, "Alpha" + p);
        String sort = new ParamEncoder("group").encodeParameterName("s");
        MockHttpServletRequest ascending = request("POST", "/MapsAdmin.do", p + "a");
        // Runs the ascending request, which has no sort parameters and is expected to get the
        // default order a, b.
        Thread other = new Thread(() -> {
            try {
                struts(ascending);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        MockHttpServletRequest descending = new MockHttpServletRequest(servletContext, "POST", "/MapsAdmin.do") {
            @Override
            public String getParameter(String name) {
                // The descending request reaches this when the action reads its sort parameter;
                // the state check starts the other thread only once, since a second Thread.start
                // would throw.
                if (name.equals(sort) && other.getState() == Thread.State.NEW) {
                    other.start(); // the other request comes while this one is in the action
                    try {
                        // Waits at most a second, so the test goes on even if the other request
                        // blocks until this one finishes.
                        other.join(1000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.getParameter(name);
            }
        };
        // The anonymous subclass bypasses the request helper, so servlet path and session are set
        // by hand.
        descending.setServletPath("/MapsAdmin.do");
        descending.setSession(request("GET", "/", p + "a").getSession());
        for (MockHttpServletRequest request : List.of(ascending, descending)) {
            request.setParameter("action", "filter");
            request.setParameter("userid", p);
        }
        descending.setParameter(sort, "0");
        descending.setParameter(new ParamEncoder("group").encodeParameterName("o"), "1");
        // This call builds the Struts servlet before the other thread's call, so both requests use
        // one servlet that is already initialised.
        struts(descending);
        // The ascending request's attributes are read only after its thread has ended.
        other.join();
        assertEquals(List.of(p + "b", p + "a"), names(descending));
        assertEquals(List.of(p + "a", p + "b"), names(ascending));
    }
}
