package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.activity.ActivityType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An activity definition in the deactivation window: whether the user holds such an activity, and
 * the user or group names (group true) its activities go to.
 */
@Getter
@Setter
@NoArgsConstructor
public class ActivityTypeDto {

    private String activityDefId;

    private String name;

    private List<String> assignments = new ArrayList<>();

    private boolean group;

    private boolean assigned;

    public ActivityTypeDto(ActivityType type, boolean assigned) {
        this.activityDefId = type.getActivityDefId();
        this.name = type.getName();
        this.assigned = assigned;
    }
}
