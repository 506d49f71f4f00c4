/*
 * Checks the delegation search action against the DelegationType system parameter, which decides
 * whose delegations a user may see. substitution stores delegations dated in days from today, and
 * delegationType rewrites the parameter inside a Hibernate transaction. processes runs one search
 * and returns the process ids, keeping the action's message in lastMessage. The reset after each
 * test restores ALL for other tests in the shared database.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.administration.Fixture.position;
import static com.valdador.pwfl.administration.Fixture.save;
import static com.valdador.pwfl.administration.Fixture.unit;
import static com.valdador.pwfl.administration.Fixture.user;
import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SearchDelegationActionTest extends WebTest {

    private final String p = "sd" + System.nanoTime();

    private Substitution substitution(User substituted, User substitute, String process, int fromDay, Integer toDay) {
        Substitution substitution = new Substitution();
        substitution.setSubstituted(substituted);
        substitution.setSubstitute(substitute);
        substitution.setProcessDefId(process);
        substitution.setStartDate(new LocalDate().plusDays(fromDay).toDate().getTime());
        // A null toDay leaves the delegation without a finish date.
        substitution.setFinishDate(toDay == null ? null : new LocalDate().plusDays(toDay).toDate().getTime());
        return save(substitution);
    }

    private void delegationType(String type) {
        SystemParameter parameter = new SystemParameter();
        parameter.setName("DelegationType");
        parameter.setParameterValue(type);
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.saveOrUpdate(parameter);
        });
    }

    @After
    public void allSeeAll() {
        delegationType("ALL");
    }

    @SuppressWarnings("unchecked")
    private List<String> processes(String user, String... params) throws Exception {
        MockHttpServletRequest request = request("POST", "/SearchDelegation.do", user);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        assertEquals("/WEB-INF/jsp/searchedDelegations.jsp", struts(request).getForwardedUrl());
        // Kept in a field so a test can check the message after asserting on the list.
        lastMessage = (String) request.getAttribute("message");
        return ((List<SubstitutionDto>) request.getAttribute("alDelegations")).stream()
                .map(SubstitutionDto::getProcessDefId).collect(Collectors.toList());
    }

    private String lastMessage;

    @Test
    public void delegationsAreListedByTheDelegationTypeRuleAndFiltered() throws Exception {
        OrganizationalUnit top = unit(p + "top", null);
        User boss = user(p + "boss", null, null, position(p + "b", top));
        User clerk = user(p + "clerk", null, null, position(p + "c", unit(p + "sub", top)));
        User x = user(p + "x", null, null);
        User y = user(p + "y", null, null);
        // Data: boss sits in the top unit and clerk in its sub-unit; clerk to x is open from
        // today, x to y is current, x to y ended 60 days ago, and x to boss starts tomorrow.
        substitution(clerk, x, p + "clerk", 0, null);
        substitution(x, y, p + "xy", -5, 5);
        substitution(x, y, p + "old", -100, -60);
        substitution(x, boss, p + "xboss", 1, 2);

        delegationType("USER");
        // Only the current x to y delegation is expected, not the one that has ended.
        assertEquals(List.of(p + "xy"), processes("admin", "usernameId", p + "x", "delegatedUserName", p + "y"));
        assertEquals(List.of(p + "xboss", p + "xy", p + "clerk"), processes("admin", "usernameId", p + "*"));
        // Under USER, y as the substitute sees only the delegation made to him.
        assertEquals(List.of(p + "xy"), processes(p + "y"));
        // x, as the one substituted, narrows his own delegations to the one naming boss.
        assertEquals(List.of(p + "xboss"), processes(p + "x", "delegatedUserName", p + "boss"));
        delegationType("OU");
        // Under OU, boss sees the delegation to himself but not clerk's, whose position lies in
        // the sub-unit.
        assertEquals(List.of(p + "xboss"), processes(p + "boss"));
        delegationType("SUBOU");
        // Under SUBOU, clerk's delegation from the sub-unit joins the list.
        assertEquals(List.of(p + "xboss", p + "clerk"), processes(p + "boss", "processName", p + "*"));

        // Month 13 is rejected; the list still equals the unfiltered SUBOU one although
        // processName matches no process, so an invalid date is expected to drop the filters.
        assertEquals(List.of(p + "xboss", p + "clerk"), processes(p + "boss", "startDate", "2024-13-01", "processName", p + "none"));
        assertEquals("The start date is not a valid date", lastMessage);
        delegationType("USER");
        // A finish date before the start date gives a message and leaves y's list as it is without
        // dates.
        assertEquals(List.of(p + "xy"), processes(p + "y", "startDate", "2024-02-02", "finishDate", "2024-02-01"));
        assertEquals("The finish date is earlier than the start date", lastMessage);
    }
}
