package com.valdador.pwfl.form.util.object;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of accepting an activity: which activity, with which action, by whom.
 */
@Getter
@Setter
public class ActivityAcceptance {

    private String processId;
    private String activityId;
    private String actionName;
    private String userName;
    private boolean completed;
}
