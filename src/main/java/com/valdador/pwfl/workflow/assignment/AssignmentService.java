package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves a user's open activities to other users.
 */
@Service
@Transactional
public class AssignmentService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private UserFinder userFinder;

    /** Moves the user's open activities of the definition to the users. */
    public void transferToUsers(String processDefId, String activityDefId, String userName, List<String> userNames) {
        transfer(userName, userNames, activity -> activityDefId.equals(activity.getActivityDefinitionId())
                && processDefId.equals(activity.getProcess().getProcessDefinition().getProcessDefinitionId()));
    }

    /** Moves the user's open activities of the definition to the members of the groups. */
    public void transferToGroups(String processDefId, String activityDefId, String userName, List<String> groupNames) {
        if (!groupNames.isEmpty()) {
            transferToUsers(processDefId, activityDefId, userName,
                    userFinder.findByGroups(groupNames, null, null, null).getData().stream().map(User::getUserName).collect(Collectors.toList()));
        }
    }

    /** Moves the user's open activities that pass the test to the users; none move when no users are given. */
    public void transfer(String userName, Collection<String> userNames, Predicate<Activity> which) {
        if (userNames.isEmpty()) {
            return;
        }
        for (Activity activity : activityFinder.findActivitiesAssignedToUser(userName, new String[0])) {
            if (which.test(activity)) {
                activity.getAssignees().remove(userName);
                activity.getAssignees().addAll(userNames);
            }
        }
        sessionFactory.getCurrentSession().flush();
    }
}
