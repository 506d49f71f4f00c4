package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of a process definition.
 */
@Getter
@AllArgsConstructor
public class ActivityType {

    private String activityDefId;

    private String name;
}
