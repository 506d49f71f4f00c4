/*
 * Tests the user deactivation endpoints. They list a user's process roles and activities with
 * their redirections, and deactivate a user while handing over activities, substitutions,
 * notifications, and report and search-view protections. Other endpoints change assignments and
 * redirections, reactivate a user, collect extra transfers from hook beans and pick a user for
 * empty tasks. Each test writes its own XPDL package with xpdl, stores process and activity rows
 * with activity and redirections with redirection, and then calls the endpoints as admin through
 * call. mine picks this test's process out of an answer, body turns the processTypes answer into a
 * DeactivationDto, and assignees and row read results back in fresh transactions.
 */
package com.valdador.pwfl.administration;

import static com.valdador.pwfl.administration.Fixture.group;
import static com.valdador.pwfl.administration.Fixture.save;
import static com.valdador.pwfl.administration.Fixture.user;
import static com.valdador.pwfl.workflow.WorkflowData.unique;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.notifications.NotificationRecipient;
import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.user.DeactivationHook;
import com.valdador.pwfl.administration.user.ExtraTransfer;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.dto.userdeactivation.ActivityTypeDto;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.dto.userdeactivation.ParticipantDto;
import com.valdador.pwfl.web.dto.userdeactivation.ProcessTypeDto;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

public class UserDeactivationTest extends WebTest {

    /**
     * Package and process-definition ids are unique per instance, so one test's XPDL file and rows
     * stay apart from another's; mine filters on def.
     */
    private final String pack = unique("pk");
    private final String def = unique("wp");
    private final ObjectMapper json = new ObjectMapper();

    private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        // Every request runs as admin with a JSON content type, which the POST bodies need; GET
        // requests carry it as well.
        return mvc().perform(request.servletPath("/api").sessionAttr("username", "admin").contentType(MediaType.APPLICATION_JSON));
    }

    /** The package: role clerk does "check", role boss "approve", a system participant "robot". */
    private void xpdl() throws Exception {
        // Closes each role participant: it sets the participant type ROLE and ends the Participant
        // element, so it is appended right after each role's opening tag.
        String role = "<ParticipantType Type='ROLE'/></Participant>";
        // Written to packages/<pack>/1.xpdl under HOME. clerk is declared on the package, while
        // boss and sys are declared on the process. The activities check, approve and robot are
        // performed by clerk, boss and sys.
        FileUtils.writeStringToFile(new File(HOME, "packages/" + pack + "/1.xpdl"), "<Package Id='" + pack + "'><Participants><Participant Id='clerk' Name='Clerk'>"
                + role + "</Participants><WorkflowProcesses><WorkflowProcess Id='" + def + "' Name='Leave'><ProcessHeader><Description>Days off</Description>"
                + "</ProcessHeader><Participants><Participant Id='boss' Name='Boss'>" + role + "<Participant Id='sys'><ParticipantType Type='SYSTEM'/>"
                + "</Participant></Participants><Activities><Activity Id='check' Name='Check'><Performer>clerk</Performer></Activity><Activity Id='approve' "
                + "Name='Approve'><Performer>boss</Performer></Activity><Activity Id='robot'><Performer>sys</Performer></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>", StandardCharsets.UTF_8);
    }

    /** An open activity of the definition in a new process, assigned to the users. */
    private String activity(String activityDefId, String... users) {
        // This is the activity's id; the process id is the same id with "p" appended, so each call
        // creates a new process and a new definition row.
        String id = unique("a");
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            ProcessDefinition definition = new ProcessDefinition(null, def, pack, "1", "Leave");
            session.save(definition);
            ProcessEntity process = new ProcessEntity();
            process.setId(id + "p");
            process.setProcessDefinition(definition);
            session.save(process);
            // All activities share the state row, so it is created only by the first call that
            // finds it missing.
            if (session.get(ActivityState.class, "open.running") == null) {
                session.save(new ActivityState("open.running"));
            }
            ActivityEntity activity = new ActivityEntity();
            activity.setId(id);
            activity.setProcessId(id + "p");
            activity.setActivityDefinitionId(activityDefId);
            activity.setActivityState(session.get(ActivityState.class, "open.running"));
            // Assignees are plain user names and need not belong to a saved user, as "x" shows in
            // the hand-over test.
            activity.getAssignees().addAll(List.of(users));
            session.save(activity);
        });
        return id;
    }

    private Set<String> assignees(String activityId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // The names are copied into a sorted set inside the transaction, so they are read
            // while the session is open and compare equal to any Set of the same names.
            return new TreeSet<>(session.get(ActivityEntity.class, activityId).getAssignees());
        });
    }

    private <T> T row(Class<T> type, Long id) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.get(type, id);
        });
    }

    /** The user's "approve" work redirected to the group. */
    private void redirection(User source, UserGroup target) {
        ActivityRedirection redirection = new ActivityRedirection();
        redirection.setSourceUser(source);
        redirection.setProcessDefId(def);
        redirection.setActivityDefId("approve");
        redirection.getTargetGroups().add(target);
        save(redirection);
    }

    /** This test's process as the path answers it for the user. */
    private ProcessTypeDto mine(String path, String userName) throws Exception {
        String body = call(get("/api/userdeactivation/" + path).param("userName", userName)).andReturn().getResponse().getContentAsString();
        List<ProcessTypeDto> processes = json.readValue(body, new TypeReference<List<ProcessTypeDto>>() {});
        // get() throws when the answer holds no process of this test's definition.
        return processes.stream().filter(p -> p.getProcessDefId().equals(def)).findFirst().get();
    }

    /** The process as processTypes gives it, "check" going to the users and "approve" to the groups. */
    private DeactivationDto body(String userName, String checkUser, String approveGroup) throws Exception {
        ProcessTypeDto process = mine("processTypes", userName);
        // Child 0 is the clerk participant, and its first child is the check activity, whose
        // assignments become the single user name.
        process.getChildren().get(0).getChildren().get(0).setAssignments(new ArrayList<>(List.of(checkUser)));
        // Child 1 is boss with its approve activity, which is handed to a group; the group flag
        // marks the assignment as a group name.
        ActivityTypeDto approve = process.getChildren().get(1).getChildren().get(0);
        approve.setGroup(true);
        approve.setAssignments(new ArrayList<>(List.of(approveGroup)));
        DeactivationDto dto = new DeactivationDto();
        dto.setUserName(userName);
        dto.setProcesses(List.of(process));
        // The other hand-over users stay unset here, and callers set them on the returned dto when
        // a test needs them.
        dto.setExtraTransfers(List.of());
        return dto;
    }

    @Test
    public void processTypesListRolesWithTheirActivitiesAndTheUsersRedirections() throws Exception {
        xpdl();
        User u = user(unique("u"), "U", "U");
        UserGroup g = group(unique("g"));
        // Only boss is saved as a role of the package, yet the answer below lists clerk first and
        // boss second.
        Fixture.role("boss", pack);
        // The open check activity assigned to u makes check count as assigned, while approve has
        // no activity for u and does not.
        activity("check", u.getUserName());
        redirection(u, g);
        ProcessTypeDto types = mine("processTypes", u.getUserName());
        assertEquals("Leave", types.getName());
        assertEquals("Days off", types.getDescription());
        assertEquals("[clerk, boss]", types.getChildren().stream().map(p -> p.getId()).toList().toString());
        ActivityTypeDto check = types.getChildren().get(0).getChildren().get(0);
        assertTrue(check.getName().equals("Check") && check.isAssigned());
        assertFalse(types.getChildren().get(1).getChildren().get(0).isAssigned());
        // Both endpoints must show the redirection of u's approve work to group g as a group
        // assignment.
        for (String path : new String[] {"deactivate/processes", "deactivate"}) {
            ActivityTypeDto approve = mine(path, u.getUserName()).getChildren().get(1).getChildren().get(0);
            assertEquals(List.of(g.getName()), approve.getAssignments());
            assertTrue(approve.isGroup());
        }
    }

    /** a redirection of an activity whose performer is not among the process's roles shows under that performer */
    @Test
    public void aRedirectionOutsideTheRolesIsShownUnderItsPerformer() throws Exception {
        xpdl();
        Fixture.role("sys", pack);
        User u = user(unique("u"), "U", "U");
        User t = user(unique("t"), "T", "T");
        ActivityRedirection redirection = new ActivityRedirection();
        redirection.setSourceUser(u);
        redirection.setProcessDefId(def);
        redirection.setActivityDefId("robot");
        redirection.getTargetUsers().add(t);
        save(redirection);
        // Child 2 follows clerk and boss, and its first child carries robot's redirection to t.
        ParticipantDto sys = mine("deactivate/processes", u.getUserName()).getChildren().get(2);
        assertEquals("sys", sys.getId());
        assertEquals(List.of(t.getUserName()), sys.getChildren().get(0).getAssignments());
    }

    @Test
    public void deactivationHandsTheUsersWorkOver() throws Exception {
        xpdl();
        Fixture.role("boss", pack);
        Fixture.role("clerk", pack);
        User user = user(unique("u"), "U", "U");
        String u = user.getUserName();
        String t = user(unique("t"), "T", "T").getUserName();
        UserGroup g = group(unique("g"));
        String member = user(unique("m"), "M", "M", g).getUserName();
        User other = user(unique("o"), "O", "O");
        // check also has the assignee "x", who must remain after the hand-over; approve and robot
        // are assigned only to u.
        String check = activity("check", u, "x");
        String approve = activity("approve", u);
        String robot = activity("robot", u);
        Substitution substitution = new Substitution();
        substitution.setSubstituted(other);
        substitution.setSubstitute(user);
        NotificationRecipient recipient = new NotificationRecipient();
        recipient.setRecipientType("user");
        recipient.setRecipientId(u);
        ReportsProtectionTable report = new ReportsProtectionTable();
        report.setUserId(u);
        UserSearchViewProtectionTable view = new UserSearchViewProtectionTable();
        view.setUserId(u);
        // These are a substitution where u stands in for other, and a notification recipient, a
        // report protection and a search-view protection that each name u, so the deactivation has
        // one of each kind to move.
        List.of(substitution, recipient, report, view).forEach(Fixture::save);
        // check goes to t and approve to group g. The fields set next choose who takes u's
        // substitutions, notifications, reports, views and remaining activities.
        DeactivationDto dto = body(u, t, g.getName());
        dto.setDelegationUser(other.getUserName());
        dto.setNotificationUser(t);
        dto.setReportUser(t);
        dto.setViewUser(other.getUserName());
        dto.setOtherAcitivitiesUser(other.getUserName());
        // Success with no data means every transfer found a taker. The audit parameter records
        // each hand-over as process > participant > activity > new assignee, followed by two </br>
        // tags.
        call(post("/api/userdeactivation/deactivate").content(json.writeValueAsString(dto))).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data").doesNotExist()).andExpect(MockMvcResultMatchers.request().attribute("auditExtraParam", containsString("Leave > Clerk > Check > " + t + "</br></br>")));
        // u is replaced by t beside x, and approve reaches g's only member. robot is not in the
        // dto, so it goes to the other-activities user.
        assertEquals(new TreeSet<>(List.of(t, "x")), assignees(check));
        assertEquals(Set.of(member), assignees(approve));
        assertEquals(Set.of(other.getUserName()), assignees(robot));
        // The substitution now names other, the delegation user, as substitute. Notifications and
        // reports went to t, and the view went to other.
        assertEquals(other.getObjectId(), row(Substitution.class, substitution.getId()).getSubstitute().getObjectId());
        assertEquals(t, row(NotificationRecipient.class, recipient.getId()).getRecipientId());
        assertEquals(t, row(ReportsProtectionTable.class, report.getId()).getUserId());
        assertEquals(other.getUserName(), row(UserSearchViewProtectionTable.class, view.getId()).getUserId());
        assertFalse(row(User.class, user.getObjectId()).isActive());
        // After deactivation the processes view still shows check going to t.
        assertEquals(List.of(t), mine("deactivate/processes", u).getChildren().get(0).getChildren().get(0).getAssignments());
    }

    @Test
    public void changeMovesTheCurrentAssignmentsAndReplacesTheRedirections() throws Exception {
        xpdl();
        Fixture.role("boss", pack);
        User user = user(unique("u"), "U", "U");
        String t = user(unique("t"), "T", "T").getUserName();
        UserGroup old = group(unique("g"));
        UserGroup g = group(unique("g"));
        String member = user(unique("m"), "M", "M", g).getUserName();
        String check = activity("check", user.getUserName());
        String approve = activity("approve", user.getUserName());
        // A redirection to group old exists before the change and must be replaced by one to g.
        redirection(user, old);
        call(post("/api/userdeactivation/change").content(json.writeValueAsString(body(user.getUserName(), t, g.getName()))))
                .andExpect(jsonPath("$.success").value(true));
        // Only t remains on check, so u is taken off rather than kept beside the new assignee.
        assertEquals(Set.of(t), assignees(check));
        assertEquals(Set.of(member), assignees(approve));
        // The stored redirection of approve now names g alone.
        assertEquals(List.of(g.getName()), mine("deactivate/processes", user.getUserName()).getChildren().get(1).getChildren().get(0).getAssignments());
    }

    @Test
    public void activateExtraTransfersAndEmptyTaskUser() throws Exception {
        // The user is built here rather than through Fixture so that it can be stored inactive.
        User user = new User();
        user.setUserName(unique("u"));
        user.setActive(false);
        save(user);
        call(get("/api/userdeactivation/activate").param("userName", user.getUserName())).andExpect(jsonPath("$.success").value(true));
        assertTrue(row(User.class, user.getObjectId()).isActive());
        // With no hook beans registered, the list is empty.
        call(get("/api/userdeactivation/deactivate/extratransfers")).andExpect(jsonPath("$.length()").value(0));
        for (String id : new String[] {"mail", "files"}) {
            // Each hook adds a transfer whose name is the request locale's language, so German
            // gives "de". Registered as singletons under unique names in the running context, the
            // hooks answer every later request.
            DeactivationHook hook = (locale, transfers) -> transfers.add(new ExtraTransfer(id, locale.getLanguage()));
            ((ConfigurableApplicationContext) context).getBeanFactory().registerSingleton(unique("hook"), hook);
        }
        call(get("/api/userdeactivation/deactivate/extratransfers").locale(java.util.Locale.GERMAN)).andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[1].name").value("de"));
        String e = user(unique("e"), "E", "E").getUserName();
        SystemParameter parameter = new SystemParameter();
        parameter.setName("emptyTaskUserName");
        // The value is a semicolon-separated list of names whose first entry is the existing user
        // e.
        parameter.setParameterValue(e + ";v;nobody");
        save(parameter);
        // For user v, only e comes back, as a single entry.
        call(get("/api/userdeactivation/emptyTaskUser").param("userToDeactivate", "v")).andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].userName").value(e));
        // When the user to deactivate is e itself, e is not offered and admin is answered instead.
        call(get("/api/userdeactivation/emptyTaskUser").param("userToDeactivate", e)).andExpect(jsonPath("$[0].userName").value("admin"));
        // The parameter is removed so that later tests do not see it.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.delete(parameter);
        });
    }

    @Test
    public void otherActivitiesWithNobodyForThemAnswerOtherTransferFailedAndTheUserIsStillDeactivated() throws Exception {
        xpdl();
        User user = user(unique("u"), "U", "U");
        String robot = activity("robot", user.getUserName());
        // check goes to the name "nobody" and approve to the group "none". No other-activities
        // user is set, so robot has no taker.
        DeactivationDto dto = body(user.getUserName(), "nobody", "none");
        // The request still succeeds, with data otherTransferFailed, while robot stays with the
        // user.
        call(post("/api/userdeactivation/deactivate").content(json.writeValueAsString(dto))).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data").value("otherTransferFailed"));
        assertFalse(row(User.class, user.getObjectId()).isActive());
        assertEquals(Set.of(user.getUserName()), assignees(robot));
    }
}
