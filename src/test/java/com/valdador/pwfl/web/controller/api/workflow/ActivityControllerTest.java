/*
 * Drives the activity REST endpoints through MockMvc as a session user and checks the JSON, status
 * codes and resolved exceptions. The processes and activities come from WorkflowData, which writes
 * them straight into the database. Each test makes a fresh user name with unique, so activities
 * left by other tests do not change the totals it counts. The first test takes one activity
 * through list, fetch, open, context save and accept in that order, since each step reads what the
 * step before changed. The last test checks that a saved comment's DTO resolves its author.
 */
package com.valdador.pwfl.web.controller.api.workflow;

import static com.valdador.pwfl.workflow.WorkflowData.process;
import static com.valdador.pwfl.workflow.WorkflowData.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.dto.activity.CommentDto;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.WorkflowData;
import com.valdador.pwfl.workflow.process.Comment;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class ActivityControllerTest extends WebTest {

    /**
     * Every request goes through the /api servlet path and puts the user under the session
     * attribute username, so the controller treats that user as logged in. The JSON content type
     * is set even on GETs that have no body.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String user) throws Exception {
        return mvc().perform(request.servletPath("/api").sessionAttr("username", user).contentType(MediaType.APPLICATION_JSON));
    }

    @Test
    public void aUserWorksOnHisActivities() throws Exception {
        String user = unique("u");
        String pack = unique("pk");
        // Writes version 1 of the package with a user-name field boss and an integer field amount,
        // which the context calls below read and write; process binds its definition to version 1
        // of the same package.
        WorkflowData.xpdl(pack, 1, "boss:STRING:USERNAME", "amount:INTEGER");
        String p = process(pack, "Invoice 1", "open.not_running.not_started", user);
        process(pack, "Invoice 2", "open.not_running.not_started", user);
        // Two activities are assigned to the user, and the page is start 0, limit 1, so total
        // counts both while data holds one. The expected first entry is Invoice 1's process, so
        // this check also depends on the listing order.
        call(get("/api/activities/my?start=0&limit=1"), user).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data.length()").value(1)).andExpect(jsonPath("$.data[0].processId").value(p));
        // Activity ids are the process id plus "a", as WorkflowData.process makes them; an unknown
        // activity id under a known process gives 404.
        call(get("/api/activities/" + p + "/" + p + "a"), user).andExpect(jsonPath("$.processName").value("Invoice 1"));
        call(get("/api/activities/" + p + "/none"), user).andExpect(status().isNotFound());
        // Opening the not-started activity moves it to open.running, which the opened listing then
        // reports.
        call(get("/api/activities/open?processId=" + p + "&activityId=" + p + "a"), user).andExpect(status().isOk());
        call(get("/api/activities/opened?processId=" + p), user).andExpect(jsonPath("$[0].state").value("open.running"));
        // The JSON is left unclosed so each request can append either the closing brace or an
        // actionName field. The save call's replace of ":5" with ":7" relies on ":5" appearing
        // only in amount.
        String ctx = "{\"processId\":\"" + p + "\",\"activityId\":\"" + p + "a\",\"contextMap\":{\"boss\":\"admin\",\"amount\":5}";
        call(post("/api/activities/context").content(ctx + "}"), user).andExpect(status().isOk());
        call(post("/api/activities/save").content(ctx.replace(":5", ":7") + "}"), user).andExpect(status().isOk());
        // The plain context returns values as strings, so the saved 7 comes back as "7".
        call(get("/api/activities/context?processId=" + p + "&activityId=" + p + "a"), user).andExpect(jsonPath("$.amount").value("7"));
        // With extended=true each variable carries value and displayValue, and for the user-name
        // field boss the displayValue is expected to be Administrator for admin.
        call(get("/api/activities/context?extended=true&processId=" + p + "&activityId=" + p + "a"), user)
                .andExpect(jsonPath("$.boss.value").value("admin")).andExpect(jsonPath("$.boss.displayValue").value("Administrator"))
                .andExpect(jsonPath("$.amount.value").value("7"));
        // Accept posts amount 5 again with the action name; the response reports the activity
        // completed and echoes the action.
        call(post("/api/activities/accept").content(ctx + ",\"actionName\":\"approve\"}"), user)
                .andExpect(jsonPath("$.completed").value(true)).andExpect(jsonPath("$.actionName").value("approve"));
        // After acceptance the executed list holds the closed.completed activity and the open list
        // drops from 2 to 1, leaving Invoice 2.
        call(get("/api/activities/my/executed"), user).andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.data[0].state").value("closed.completed"));
        call(get("/api/activities/my"), user).andExpect(jsonPath("$.total").value(1));
        call(get("/api/activities/autocomplete"), user).andExpect(status().isOk());
    }

    @Test
    public void aVariableWithoutValueIsSavedAndAccepted() throws Exception {
        String user = unique("u");
        // No XPDL is written for package x here, and the activity starts as open.running, so save
        // and accept are reached without an open call.
        String p = process("x", "A", "open.running", user);
        String ctx = "{\"processId\":\"" + p + "\",\"activityId\":\"" + p + "a\",\"contextMap\":{\"amount\":null}";
        call(post("/api/activities/save").content(ctx + "}"), user).andExpect(status().isOk());
        // A null variable is saved without error and reads back as the empty string.
        call(get("/api/activities/context?processId=" + p + "&activityId=" + p + "a"), user).andExpect(jsonPath("$.amount").value(""));
        call(post("/api/activities/accept").content(ctx + ",\"actionName\":\"approve\"}"), user).andExpect(jsonPath("$.completed").value(true));
    }

    @Test
    public void onlyAnAssignedUserOpensAnActivityThatIsOpenAndNotSuspended() throws Exception {
        String user = unique("u");
        String open = process("x", "A", "open.not_running.not_started", user);
        String done = process("x", "B", "closed.completed", user);
        String suspended = process("x", "C", "open.not_running.suspended", user);
        // Each rejection is checked by the exception class the controller resolved: another user
        // gets 403 and a completed activity 409. For the suspended activity, accept is posted
        // without actionName and only the exception is asserted.
        assertEquals(UserIsNotAssignedToActivityException.class, call(get("/api/activities/open?processId=" + open + "&activityId=" + open + "a"), "other")
                .andExpect(status().isForbidden()).andReturn().getResolvedException().getClass());
        assertEquals(ActivityAlreadyCompletedException.class, call(get("/api/activities/open?processId=" + done + "&activityId=" + done + "a"), user)
                .andExpect(status().isConflict()).andReturn().getResolvedException().getClass());
        assertEquals(ActivityIsSuspendedException.class, call(post("/api/activities/accept").content("{\"processId\":\"" + suspended
                + "\",\"activityId\":\"" + suspended + "a\",\"contextMap\":{}}"), user).andReturn().getResolvedException().getClass());
    }

    @Test
    public void aCommentCarriesItsAuthor() {
        // The comment is saved in one Hibernate transaction and reloaded in a second, so the DTO
        // is built from a freshly fetched entity whose author comes from the user id admin.
        Comment comment = TransactionWrapper.get().doInHibernateTransaction(session -> {
            Comment c = new Comment();
            c.setUserId("admin");
            c.setComment("ok");
            session.save(c);
            return c;
        });
        CommentDto dto = new CommentDto(TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.get(Comment.class, comment.getId());
        }));
        assertEquals("admin", dto.getAuthor().getUserName());
        assertTrue(dto.getComment().equals("ok"));
    }
}
