/*
 * Flattens an Activity and its process into the shape the REST API returns. The second build maps
 * each activity of a counted result through the first and keeps the result's total.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity with its process, as the REST API shows it.
 */
@Getter
@AllArgsConstructor
public class ActivityDto {

    private String activityId;
    private String processId;
    private String name;
    private String activityDefinitionId;
    private String state;
    private String processName;
    private String processDefinitionId;

    public static ActivityDto build(Activity a) {
        // Needs the activity's state, its process and that process's definition to be non-null.
        // The state is reported by its name.
        return new ActivityDto(a.getId(), a.getProcessId(), a.getName(), a.getActivityDefinitionId(), a.getActivityState().getName(),
                a.getProcess().getName(), a.getProcess().getProcessDefinition().getProcessDefinitionId());
    }

    public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
        // The total passes through unchanged and only getData's items are mapped, so the total and
        // the list size may differ.
        return new CountedResult<>(activities.getTotal(), activities.getData().stream().map(ActivityDto::build).collect(Collectors.toList()));
    }
}
