/*
 * Drives the user REST endpoints through MockMvc and checks search, paging, sorting, lookup by
 * role and by group, and group membership changes. It also checks the XLSX export, and the refusal
 * and audit of a caller without administration rights. Every row comes from Fixture with names
 * that carry the instance prefix p, so the queries count only this test's users. perform sends
 * each request under the /api servlet path, with the acting user in the session attribute
 * username. membership builds the attach and detach posts from a group id and a user's object id.
 */
package com.valdador.pwfl.administration;

import static com.valdador.pwfl.administration.Fixture.group;
import static com.valdador.pwfl.administration.Fixture.position;
import static com.valdador.pwfl.administration.Fixture.role;
import static com.valdador.pwfl.administration.Fixture.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class UserControllerTest extends WebTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own nanoTime-based
     * prefix and rows from earlier tests never match its queries.
     */
    private final String p = "uc" + System.nanoTime();

    private ResultActions perform(MockHttpServletRequestBuilder request, String user) throws Exception {
        return mvc().perform(request.servletPath("/api").sessionAttr("username", user));
    }

    private MockHttpServletRequestBuilder membership(String path, UserGroup group, User user) {
        return post("/api/users/group/" + path).param("groupId", "" + group.getId()).param("userId", "" + user.getObjectId());
    }

    @Test
    public void usersAreFoundListedByGroupMovedBetweenGroupsAndExported() throws Exception {
        UserGroup a = group(p + "a");
        UserGroup b = group(p + "b");
        User jan = user(p + "jan", "Jan" + p, "Kowal", a);
        // Ola belongs to both groups and holds a position whose role is p+"r". Jan belongs only to
        // a, which the later detach steps depend on.
        user(p + "ola", "Ola", "Nowak", a, b, position(p, null, role(p + "r", "pkg")));

        // Both users match the prefix, so total is 2 even though limit 1 returns one row. Sorted
        // by userName descending, p+"ola" comes before p+"jan".
        perform(get("/api/users/query").param("query", p).param("start", "0").param("limit", "1")
                .param("sortBy", "[{\"property\":\"userName\",\"direction\":\"DESC\"}]"), "admin")
                .andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.data[0].userName").value(p + "ola"));
        // Only Jan's first name contains p. The lower-case "kow" matches "Kowal", which shows that
        // the last-name filter ignores case.
        perform(get("/api/users/query").param("firstNameQuery", p).param("lastNameQuery", "kow"), "admin")
                .andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.data[0].userName").value(p + "jan"));
        // Ola is found only through the role on her position, not through any group.
        perform(post("/api/users/by/roles").contentType(MediaType.APPLICATION_JSON).content("[{\"roleId\":\"" + p + "r\"}]"), "admin")
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].userName").value(p + "ola"));

        perform(membership("attach", b, jan), "admin").andExpect(status().isOk());
        // After the attach, group b holds both users, and DESC puts Ola first.
        perform(get("/api/users/by/group").param("groupId", "" + b.getId()).param("sortDirection", "DESC"), "admin")
                .andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.data[0].userName").value(p + "ola"));
        // Detaching from a succeeds because Jan is still in b. The same request for b is then
        // refused because it would leave him in no group.
        perform(membership("detach", a, jan), "admin").andExpect(jsonPath("$.success").value(true));
        perform(membership("detach", b, jan), "admin").andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("A user cannot be removed from his last group"));

        byte[] file = perform(get("/api/users/export/fromGroup/xlsx").param("groupId", "" + b.getId()), "admin")
                .andReturn().getResponse().getContentAsByteArray();
        // The asserted cells are the title "Users" in row 0, Jan's user name in column 0 of row 2,
        // and Ola's last name in column 2 of row 3, so the user rows begin at row 2.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0);
        assertEquals("Users", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(p + "jan", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("Nowak", sheet.getRow(3).getCell(2).getStringCellValue());
    }

    @Test
    public void aUserWithoutAdministrationRightsIsRefusedAndAudited() throws Exception {
        UserGroup group = group(p + "g");
        // The clerk has a group but no administration rights, and the request is sent with his own
        // user name.
        User clerk = user(p + "clerk", null, null, group);
        perform(membership("attach", group, clerk), clerk.getUserName()).andExpect(status().isForbidden());
        // uniqueResult expects at most one audit row; the unique user name keeps this test's row
        // apart from any other.
        Audit audit = TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from Audit where userId = :user", Audit.class).setParameter("user", clerk.getUserName()).uniqueResult();
        });
        assertEquals(AuditTypes.AUDIT_ADD_USER_TO_GROUP, audit.getType());
        assertFalse(audit.isSuccess());
    }
}
