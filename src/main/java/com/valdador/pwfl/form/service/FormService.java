package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialMode;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The form of an activity: saving its variables, or accepting it (completing it) with an action.
 */
@Service
@Transactional
public class FormService {

    @Autowired
    private ActivityService activityService;

    /**
     * Stores the variables and completes the activity as the user. The arguments after the
     * variables do not change what happens here.
     */
    public ActivityAcceptance accept(ActivityAcceptance acceptance, String processId, String activityId, String actionName, String userName,
            Object form, Map<String, String[]> variables, boolean validate, Locale locale, String comment, Set<?> skipped,
            String sessionId, SequentialMode mode, Object listener) {
        activityService.setActivityContext(processId, activityId, FormUtils.toContext(variables));
        activityService.completeActivity(userName, processId, activityId);
        acceptance.setProcessId(processId);
        acceptance.setActivityId(activityId);
        acceptance.setActionName(actionName);
        acceptance.setUserName(userName);
        acceptance.setCompleted(true);
        return acceptance;
    }

    /** No validator runs here, so an acceptance holds no validator callbacks to skip. */
    public void skipValidatorCallbacks(ActivityAcceptance acceptance) {
    }

    public void save(String processId, String activityId, String userName, Map<String, String[]> variables, Locale locale) {
        activityService.setActivityContext(processId, activityId, FormUtils.toContext(variables));
    }
}
