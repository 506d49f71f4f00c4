/*
 * Administers users and groups through the current Hibernate session of each call's transaction:
 * loading users with chosen associations joined, group membership and group lifecycle, activation
 * and password hashing. Deactivation is the long path. It moves the user's assigned work, per
 * process activity, to the groups and users named and records each move as a redirection. It then
 * hands substitutions, notification recipients, report and view protections over with bulk HQL
 * updates. Last, it either transfers or checks his remaining open activities.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.hash.Hashing;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.util.exception.CouldNotTransferOtherActivitiesException;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserService {

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    private AssignmentService assignmentService;

    @Autowired
    private ActivityRedirectionService activityRedirectionService;

    @Autowired
    private ActivityFinder activityFinder;

    /**
     * The user of that id with the named associations loaded, or null.
     */
    public User getUser(Long objectId, String... fetch) {
        // Restricts by primary key. fetched then joins the named paths so callers can read them
        // without further lazy loads.
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.idEq(objectId)), fetch);
    }

    /**
     * The user of that name with the named associations loaded, or null.
     */
    public User getUser(String userName, String... fetch) {
        // Matches the userName property instead of the id. uniqueResult throws when more than one
        // user has the name.
        return fetched(sessionFactory.getCurrentSession().createCriteria(User.class).add(Restrictions.eq("userName", userName)), fetch);
    }

    /**
     * Each path, e.g. "groups", becomes a JOIN fetch. An empty array leaves every association to
     * its mapped fetch mode. The result is null when nothing matches.
     */
    private User fetched(Criteria criteria, String... fetch) {
        for (String path : fetch) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        return (User) criteria.uniqueResult();
    }

    public UserGroup getGroup(Long id) {
        return sessionFactory.getCurrentSession().get(UserGroup.class, id);
    }

    /**
     * Looks up by the unique name column and gives null when no group has it.
     */
    private UserGroup findGroup(String name) {
        return (UserGroup) sessionFactory.getCurrentSession().createCriteria(UserGroup.class).add(Restrictions.eq("name", name)).uniqueResult();
    }

    public void addUserToGroup(String userName, String groupName) throws GroupNotFoundException {
        // The group must exist before the user is touched, else GroupNotFoundException and nothing
        // changes.
        UserGroup group = findGroup(groupName);
        if (group == null) {
            throw new GroupNotFoundException(groupName);
        }
        // The user comes back managed, so the added group is stored when the session flushes.
        getUser(userName).getGroups().add(group);
    }

    public void removeUserFromGroup(String userName, String groupName) {
        // Matches by name within the user's own groups, so no group lookup is needed. A name he
        // lacks leaves his groups as they are.
        getUser(userName).getGroups().removeIf(group -> group.getName().equals(groupName));
    }

    public void createGroup(UserGroup group) throws GroupAlreadyExistException {
        // Checks the name first so a duplicate surfaces as GroupAlreadyExistException rather than
        // at flush through the unique column.
        if (findGroup(group.getName()) != null) {
            throw new GroupAlreadyExistException(group.getName());
        }
        sessionFactory.getCurrentSession().save(group);
    }

    public void updateGroup(UserGroup group) {
        // Reattaches a detached group by its id, which must therefore be set.
        sessionFactory.getCurrentSession().update(group);
    }

    /**
     * Deletes the group, its memberships and its place among the redirections' targets.
     */
    public void deleteGroup(String groupName) {
        UserGroup group = findGroup(groupName);
        // Memberships are removed through each user's side, which owns them, and the redirection
        // targets are cleared before the delete so no reference to the row remains.
        group.getUsers().forEach(user -> user.getGroups().remove(group));
        activityRedirectionService.getRedirectionsToGroup(groupName).forEach(redirection -> redirection.getTargetGroups().remove(group));
        sessionFactory.getCurrentSession().delete(group);
    }

    /**
     * Marks the user inactive and hands his work over as the deactivation names; his other open
     * activities go last.
     *
     * @throws CouldNotTransferOtherActivitiesException when other open activities remain and no
     *             other user is named for them (all the rest is done)
     */
    public void deactivateUser(Deactivation deactivation) throws CouldNotTransferOtherActivitiesException {
        String name = deactivation.getUserName();
        User user = getUser(name);
        // The user is managed, so the flag is written at flush together with everything below.
        user.setActive(false);
        List<ActivityRedirection> redirections = new ArrayList<>();
        for (DeactivationProcess process : deactivation.getProcesses()) {
            for (DeactivationParticipant participant : process.getParticipants()) {
                for (DeactivationActivity activity : participant.getActivities()) {
                    // Per activity, the user's assignments are moved first to the named groups,
                    // then to the named users, keyed by process and activity definition ids.
                    List<String> groups = activity.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
                    assignmentService.transferToGroups(process.getProcessDefId(), activity.getActivityDefId(), name, groups);
                    assignmentService.transferToUsers(process.getProcessDefId(), activity.getActivityDefId(), name, names(activity.getUsers()));
                    // Each activity also yields one redirection from this user to the same
                    // targets. For example, 2 processes with 3 activities each give 6
                    // redirections.
                    ActivityRedirection redirection = new ActivityRedirection();
                    redirection.setSourceUser(user);
                    redirection.setProcessDefId(process.getProcessDefId());
                    redirection.setActivityDefId(activity.getActivityDefId());
                    redirection.getTargetUsers().addAll(activity.getUsers());
                    redirection.getTargetGroups().addAll(activity.getGroups());
                    redirections.add(redirection);
                }
            }
        }
        // All redirections go over in one call, keyed by the user's name.
        activityRedirectionService.updateActivityRedirections(redirections, name);
        // Substitution compares the User entity, while the three hand-overs below compare user
        // names. Each runs only when a receiver is named.
        handOver("update Substitution set substitute = :to where substitute = :from", user, deactivation.getSubstitutionUser());
        handOver("update NotificationRecipient set recipientId = :to where recipientType = 'user' and recipientId = :from", name,
                name(deactivation.getNotificationUser()));
        handOver("update ReportsProtectionTable set userId = :to where isGroup = false and userId = :from", name, name(deactivation.getReportUser()));
        handOver("update UserSearchViewProtectionTable set userId = :to where isGroup = false and userId = :from", name, name(deactivation.getViewUser()));
        String other = name(deactivation.getOtherAcitivitiesUser());
        // No receiver, or the user himself, means his open activities cannot move. Any still
        // assigned raise the exception after every step above has run. Otherwise all of them go to
        // the other user, since the predicate accepts each one.
        if (other == null || other.equals(name)) {
            if (!activityFinder.findActivitiesAssignedToUser(name, new String[0]).isEmpty()) {
                throw new CouldNotTransferOtherActivitiesException();
            }
        } else {
            assignmentService.transfer(name, List.of(other), activity -> true);
        }
    }

    /**
     * Bulk HQL update binding :from and :to. A null receiver skips it and leaves the rows as they
     * are.
     */
    private void handOver(String hql, Object from, Object to) {
        if (to != null) {
            sessionFactory.getCurrentSession().createQuery(hql).setParameter("from", from).setParameter("to", to).executeUpdate();
        }
    }

    private static String name(User user) {
        return user == null ? null : user.getUserName();
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    public void activateUser(String userName) {
        getUser(userName).setActive(true);
    }

    public String hashPassword(String password) {
        // Hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters. Equal passwords give
        // equal strings.
        return Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
    }
}
