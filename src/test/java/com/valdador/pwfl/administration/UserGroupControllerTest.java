/*
 * Drives the group REST endpoints as admin. It covers creating and renaming groups, refusing a
 * duplicate name, and plain, extended and ilike queries. It also checks whether a redirection
 * targets a group, imports one group's users into another, exports to XLSX and deletes a group
 * along with the rows that name it. perform puts each request under /api in an admin session, send
 * adds a JSON body, and extended builds the paged extended query with name and description
 * filters. groupId and held read the database directly, by HQL and by native SQL, to check what
 * the endpoints left behind.
 */
package com.valdador.pwfl.administration;

import static com.valdador.pwfl.administration.Fixture.group;
import static com.valdador.pwfl.administration.Fixture.save;
import static com.valdador.pwfl.administration.Fixture.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;
import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class UserGroupControllerTest extends WebTest {

    /**
     * A nanoTime prefix per test instance keeps each test's group names apart from every other
     * test's.
     */
    private final String p = "ug" + System.nanoTime();

    private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
        return mvc().perform(request.servletPath("/api").sessionAttr("username", "admin"));
    }

    private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
        return perform(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private MockHttpServletRequestBuilder extended(String path, String name, String description) {
        return get("/api/groups/query/extended" + path).param("nameQuery", name).param("descriptionQuery", description)
                .param("start", "0").param("limit", "10");
    }

    @Test
    public void groupsAreQueriedCreatedUpdatedImportedAndExported() throws Exception {
        send(post("/api/groups"), "{\"name\":\"" + p + "alpha\",\"description\":\"first\"}").andExpect(jsonPath("$.success").value(true));
        // A second create with the same name is refused whatever its description is.
        send(post("/api/groups"), "{\"name\":\"" + p + "alpha\",\"description\":\"again\"}")
                .andExpect(jsonPath("$.message").value("A group with this name already exists"));
        send(post("/api/groups"), "{\"name\":\"" + p + "beta\",\"description\":\"Second one\"}");

        // At this point the names with prefix p are alpha and beta, and DESC sorting puts beta
        // first.
        perform(get("/api/groups/query").param("query", p).param("sortBy", "[{\"property\":\"name\",\"direction\":\"DESC\"}]"))
                .andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.data[0].name").value(p + "beta"));
        // Only beta's description "Second one" matches "second", so the description match ignores
        // case.
        perform(extended("", p, "second")).andExpect(jsonPath("$.total").value(1));
        // Surrounding spaces and upper case still find exactly alpha through the ilike variant.
        String alpha = perform(extended("/ilike", " " + p.toUpperCase() + "ALPHA ", ""))
                .andExpect(jsonPath("$.total").value(1)).andReturn().getResponse().getContentAsString();
        // JsonPath returns the id as an Integer here, and it is reused for the update and compared
        // after it.
        Integer alphaId = JsonPath.read(alpha, "$.data[0].id");
        // PUT with alpha's id renames it to gamma. The extended query then finds the same id under
        // the new name and description.
        send(put("/api/groups"), "{\"id\":" + alphaId + ",\"name\":\"" + p + "gamma\",\"description\":\"third\"}");
        perform(extended("", p + "gamma", "third")).andExpect(jsonPath("$.data[0].id").value(alphaId));

        UserGroup beta = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from UserGroup where name = :name", UserGroup.class).setParameter("name", p + "beta").uniqueResult();
        });
        perform(get("/api/groups/isGroupInRedirections").param("group", p + "beta")).andExpect(content().string("false"));
        ActivityRedirection redirection = new ActivityRedirection();
        // A redirection that targets beta, even with no source set, is enough to turn the answer
        // to true.
        redirection.getTargetGroups().add(beta);
        save(redirection);
        perform(get("/api/groups/isGroupInRedirections").param("group", p + "beta")).andExpect(content().string("true"));

        // Jan is in group base only, so importing base into beta makes him a member of beta.
        user(p + "jan", null, null, group(p + "base"));
        perform(post("/api/groups/users/importFromGroup").param("baseGroupId", "" + groupId(p + "base")).param("targetGroupId", "" + beta.getId()));
        perform(get("/api/users/by/group").param("groupId", "" + beta.getId())).andExpect(jsonPath("$.data[0].userName").value(p + "jan"));

        // Filtered by prefix and sorted DESC, the groups are gamma, beta and base. Row 2 is gamma
        // and row 3 is beta, with its description in column 1.
        byte[] file = perform(get("/api/groups/export/XLSX").param("nameQuery", p).param("sortDirection", "DESC"))
                .andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0);
        assertEquals(p + "gamma", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("Second one", sheet.getRow(3).getCell(1).getStringCellValue());
    }

    @Test
    public void aGroupNeedsNoDescription() throws Exception {
        send(post("/api/groups"), "{\"name\":\"" + p + "plain\"}").andExpect(jsonPath("$.success").value(true));
        send(put("/api/groups"), "{\"id\":" + groupId(p + "plain") + ",\"name\":\"" + p + "plain2\"}").andExpect(jsonPath("$.success").value(true));
    }

    private Long groupId(String name) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // Returns null when no group has the name, which the delete test uses to show that the
            // group is gone.
            return session.createQuery("select id from UserGroup where name = :name", Long.class).setParameter("name", name).uniqueResult();
        });
    }

    private long held(String table, String column, String name) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // count(*) comes back as a driver-dependent Number type, so it is read through Number.
            // The name is bound as a parameter, while table and column are inserted as text.
            return ((Number) session.createNativeQuery("select count(*) from " + table + " where " + column + " = ?1")
                    .setParameter(1, name).uniqueResult()).longValue();
        });
    }

    @Test
    public void aGroupIsDeletedWithWhatItHoldsOnlyWhenEachMemberKeepsAnotherGroup() throws Exception {
        UserGroup group = group(p);
        User jan = user(p + "jan", null, null, group);
        // Jan's only group is this one, so the deletion is refused.
        perform(delete("/api/groups/" + group.getId()))
                .andExpect(jsonPath("$.message").value("The group cannot be deleted: a member has no other group"));

        // Once Jan is also in another group, the deletion can go ahead.
        perform(post("/api/users/group/attach").param("groupId", "" + group(p + "other").getId()).param("userId", "" + jan.getObjectId()));
        // A right whose subject is the group name, one of the five kinds of row the delete must
        // remove.
        save(new Right(p, true, "System.Workflow"));
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // Native inserts, each with fixed id -1, of a calendar share, report protection,
            // search-view protection and notification recipient, each naming the group by p.
            for (String insert : new String[] {"pwfl_calendar_share (id, sharedUser, groupShare) values (-1, ?1, true)",
                    "pwfl_report_protection (id, userId, isGroup) values (-1, ?1, true)",
                    "pwfl_search_view_protection (id, userId, isGroup) values (-1, ?1, true)",
                    "pwfl_notification_recipient (id, recipientType, recipientId) values (-1, 'group', ?1)"}) {
                session.createNativeQuery("insert into " + insert).setParameter(1, p).executeUpdate();
            }
        });
        perform(delete("/api/groups/" + group.getId())).andExpect(jsonPath("$.success").value(true));

        assertNull(groupId(p));
        // The sum of the five counts must be 0, so every row that named the group was removed
        // along with it.
        assertEquals(0, held("pwfl_right", "subject", p) + held("pwfl_calendar_share", "sharedUser", p)
                + held("pwfl_report_protection", "userId", p) + held("pwfl_search_view_protection", "userId", p)
                + held("pwfl_notification_recipient", "recipientId", p));
    }
}
