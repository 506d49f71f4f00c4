/*
 * Serves single stored activities: lookup by process and activity id, the activity's name from the
 * loaded XPDL packages, its variables as a name-to-value map, and state changes. openActivity and
 * completeActivity both go through workable. workable rejects activities that are missing,
 * unassigned, closed or suspended. The new state is then set from state, which finds or creates
 * the state row by name. Changes to loaded entities are written when the transaction flushes, with
 * no explicit save.
 */
package com.valdador.pwfl.workflow.activity;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.process.ProcessVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * An activity, its context (its variables), and opening and completing it as a user.
 */
@Service
@Transactional
public class ActivityService {

    @Autowired
    private SessionFactory sessionFactory;

    public Activity getActivity(String processId, String activityId, String... fetch) {
        // Matching both ids means an activity id under another process returns null; uniqueResult
        // throws if more than one row matches.
        Criteria criteria = session().createCriteria(ActivityEntity.class).add(Restrictions.idEq(activityId)).add(Restrictions.eq("processId", processId));
        // Each given path is join-fetched, so it loads in the same select as the activity.
        for (String path : fetch) {
            criteria.setFetchMode(path, FetchMode.JOIN);
        }
        return (Activity) criteria.uniqueResult();
    }

    /** The name of the activity definition in the newest package version that defines the process, or null. */
    public String getActivityName(String processDefId, String activityDefId) {
        org.enhydra.shark.xpdl.elements.Activity activity = XpdlPackageManager.getInstance().getActivity(processDefId, activityDefId);
        return activity == null ? null : activity.getName();
    }

    public Map<String, Object> getActivityContext(String processId, String activityId) {
        Map<String, Object> context = new HashMap<>();
        // Values come back as their stored strings; if a name is stored twice, the last row read
        // wins.
        variables(processId, activityId).forEach(v -> context.put(v.getName(), v.getVarValue()));
        return context;
    }

    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        Map<String, ProcessVariable> stored = new HashMap<>();
        // Existing variables are indexed by name, so a key that is already stored updates that row
        // instead of adding a second one.
        variables(processId, activityId).forEach(v -> stored.put(v.getName(), v));
        context.forEach((name, value) -> {
            ProcessVariable variable = stored.computeIfAbsent(name, n -> new ProcessVariable(processId, activityId, n));
            // Values are stored through toString, so an Integer 5 reads back as the string "5". A
            // null value clears the text but keeps the row.
            variable.setVarValue(value == null ? null : value.toString());
            // Keys absent from the map are left untouched, not deleted.
            session().saveOrUpdate(variable);
        });
    }

    public void openActivity(String userName, String processId, String activityId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        // Sets open.running even when the activity is already open.
        workable(userName, processId, activityId).setActivityState(state("open.running"));
    }

    public void completeActivity(String userName, String processId, String activityId) {
        Activity activity = workable(userName, processId, activityId);
        // The performer is recorded because findActivitiesExecutedByUser matches closed.completed
        // together with performer.
        activity.setActivityState(state("closed.completed"));
        activity.setPerformer(userName);
    }

    /** The activity, if the user may work on it now. */
    private Activity workable(String userName, String processId, String activityId) {
        Activity activity = getActivity(processId, activityId);
        // A missing activity raises the same exception as an unassigned one, so callers cannot
        // tell the two apart.
        if (activity == null || !activity.getAssignees().contains(userName)) {
            throw new UserIsNotAssignedToActivityException();
        }
        String state = activity.getActivityState().getName();
        // Checked before suspended, so any closed state, for example closed.completed, gives
        // ActivityAlreadyCompletedException even if its name also holds suspended.
        if (state.startsWith("closed")) {
            throw new ActivityAlreadyCompletedException();
        }
        // contains, not startsWith, so any state name holding suspended blocks.
        if (state.contains("suspended")) {
            throw new ActivityIsSuspendedException();
        }
        return activity;
    }

    private ActivityState state(String name) {
        // States are keyed by name and created on first use, so setting a name that has no row yet
        // needs no seed data.
        ActivityState state = session().get(ActivityState.class, name);
        if (state == null) {
            state = new ActivityState(name);
            session().save(state);
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private List<ProcessVariable> variables(String processId, String activityId) {
        // Variables are scoped to one activity, not to the whole process.
        return session().createCriteria(ProcessVariable.class).add(Restrictions.eq("processId", processId))
                .add(Restrictions.eq("activityId", activityId)).list();
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}
